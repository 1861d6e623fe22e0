/*
 * Builds a 2D overlay of image buttons from a trackable's JSON and reacts to taps on them.
 * Construction reads the screen size, loads each button image from the material folder, sizes and
 * stacks the buttons down the screen, and adds them to one inner FrameLayout. A tap looks up the
 * linked trackable in the shared material info, wraps it in a DisplayTarget and hands it to the
 * matching display method of the activity, usually followed by removing the overlay. Screen size,
 * material folder and material info are static, so each new instance replaces them for all
 * instances. Removal goes through dismissTargets or autoDismissTargets rather than the dismiss
 * overrides.
 */
package tw.net.quavalin.airpass.ar;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ButtonTarget2D extends AROverlayFrameLayout {
    
    private ARViewActivity context;
    private FrameLayout layout;
    private DisplayTarget overlayTarget;
    private JSONObject trackable = null;
    /**
     * This field is static and written by every constructor, so it holds the value from the most
     * recently built instance.
     */
    private static String materialBase;
    private static int screen_height, screen_width;
    private int top_margin;
    private String button_layout;
    private JSONArray buttonArray;
    private static JSONObject materialInfo;

    
    public ButtonTarget2D (ARViewActivity context, DisplayTarget overlayTarget, String materialBase, JSONObject materialInfo) {
        super(context);
        this.context = context;
        this.overlayTarget = overlayTarget;
        this.materialInfo = materialInfo;
        this.materialBase = materialBase;
        // trackable stays null when overlayTarget is null. initButtonTargetLayout still reads
        // overlayTarget.non_auto_dismiss, so overlayTarget has to be non-null here.
        if (overlayTarget != null) {
        	this.trackable = overlayTarget.getTrackable();
        }
        initButtonTargetLayout();
    }

    public ButtonTarget2D(ARViewActivity context, 
            DisplayTarget overlayTarget, JSONObject trackable, String materialBase, JSONObject materialInfo) {
        super(context);
        this.context = context;
        this.overlayTarget = overlayTarget;
        this.materialInfo = materialInfo;
        this.trackable = trackable;
        this.materialBase = materialBase;
        initButtonTargetLayout();
    }

	@Override
	public void release() {

	}

    @Override
    public DisplayTarget getOverlayTarget() {
        return overlayTarget;
    }
    
    /**
     * Must run after the fields are set, since it reads context, overlayTarget and trackable.
     */
    public void initButtonTargetLayout () {
    	DisplayMetrics dm = new DisplayMetrics();
    	context.getWindowManager().getDefaultDisplay().getMetrics(dm);
    	screen_width = dm.widthPixels;
    	screen_height = dm.heightPixels;
    	
		// The activity-wide non-auto-dismiss flag follows this overlay's target until one of the
		// dismiss methods clears it.
		ARViewActivity.setButtonTargetNonAutoDismiss(overlayTarget.non_auto_dismiss);
        layout = new FrameLayout (context);
		if (trackable != null) {
            try {
            	// button_layout is read before buttons. If it is missing, the exception also skips
            	// reading buttonArray, which stays null, so no buttons are built.
            	button_layout = trackable.getString("button_layout");
                buttonArray = trackable.getJSONArray("buttons");
            } catch (JSONException e){
                e.printStackTrace();
            }
            if (buttonArray != null) {
            	for (int i=0; i<buttonArray.length(); i++) {
            		try {
            			JSONObject item = buttonArray.getJSONObject(i);
            			// This local shadows the trackable field. Inside the click listener it is
            			// the name of the linked trackable, not this overlay's JSON.
            			final String trackable = item.getString("trackable");
            			String file = item.getString("file");
            			ImageButton itemButton = new ImageButton(context);
            			// The id is the JSON index, and setButtonParams uses it as the slot
            			// number. A skipped entry therefore leaves an empty slot instead of moving
            			// later buttons up.
            			itemButton.setId(i);
            			String path = materialBase+File.separator+file;
            			Drawable buttonDrawable = new BitmapDrawable(BitmapFactory.decodeFile(path));
            			// A missing or unreadable image gives no button.
            			if (((BitmapDrawable) buttonDrawable).getBitmap() == null) continue;
                        itemButton.setBackgroundDrawable(buttonDrawable);
                        itemButton.setAdjustViewBounds(true);
            			// The view is added with a 50 by 50 placeholder, which setButtonParams
            			// replaces for FLOW and FLOW_GAP layouts. Any other button_layout value
            			// keeps the placeholder.
            			layout.addView(itemButton, new FrameLayout.LayoutParams(50, 50));
            			setButtonParams(itemButton, buttonDrawable);
            			itemButton.setOnClickListener(new OnClickListener() {
    	                    // Copies the static folder when the listener is made, so later
    	                    // instances cannot change where this button's linked content is loaded
    	                    // from. materialInfo, by contrast, is read from the static field at
    	                    // tap time.
    	                    private String materialBase = ButtonTarget2D.materialBase;
    	                    @Override
    	                    public void onClick(View v) {
    	                    	// Target detection is turned off while the linked display runs.
    	                    	// dismissTargets turns it back on; autoDismissTargets does not.
    	                    	context.getViewRenderer().setTargetDetection(false);
    	                    	AiRpassManagement.setCurrentDetectedTarget(overlayTarget);
    	                    	JSONObject trackableJSONObject = null;
    	                        JSONObject message = AiRpassFeedback.generateTargetMessage(overlayTarget.getTargetName(), "linked_target", trackable);
    	                        AiRpassFeedback.feedbackWithCurrentTarget("USER_TAP_ON_BUTTON_TARGET_2D", message);
    	                        try {
    	                            // If the linked name is absent from trackables, the exception
    	                            // is printed and DisplayTarget receives a null JSON object.
    	                            trackableJSONObject = materialInfo.getJSONObject("trackables").getJSONObject(trackable);
    	                        } catch (JSONException e) {
    	                            e.printStackTrace();
    	                        }
    							DisplayTarget displayTarget = new DisplayTarget (
    								trackable,
    								trackableJSONObject, 
    								materialBase, 
    								context
    							);
    							if (displayTarget.getTargetType() == DisplayTargetType.PHOTOFRAME) {
    								if (displayTarget.getTrackable().has("source_choosing")) {
    									try {
    										// With source choosing, a full-screen chooser view is
    										// placed on top, the overlay is removed, and the
    										// activity's buttons are disabled while the chooser
    										// animates.
    										if (displayTarget.getTrackable().getBoolean("source_choosing")) {
    											SourceChoosingUtil sourceChoosing = new SourceChoosingUtil(context, DisplayTargetType.PHOTOFRAME.toString(), displayTarget);
    											context.addContentView(sourceChoosing.getSourceChoosingView(), 
    	    											new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    									        autoDismissTargets();
    	    									sourceChoosing.doAnimation();
    	                                        context.setButtonEnabled(false);
    										} else {
    	        								context.displayPhotoFrame(displayTarget);
    	        	                            autoDismissTargets();
    										}
    	    								
    									} catch (JSONException e) {
    										e.printStackTrace();
    									}
    								} else {
    									context.displayPhotoFrame(displayTarget);
    		                            autoDismissTargets();
    								}
    							} else if (displayTarget.getTargetType() == DisplayTargetType.PHOTOGALLERY) {
    								Log.d("hihi", "button target 2d photo gallery ");
    									// Gallery and music player remove the overlay through the
    									// activity's own method, called before the display starts,
    									// instead of calling autoDismissTargets afterwards.
    									context.dismissButtonTarget2dOverlay();
    									context.displayPhotoGallery(displayTarget);
    							} else if (displayTarget.getTargetType() == DisplayTargetType.QUESTION) {
    								context.displayQuestionaire(displayTarget);
    								autoDismissTargets();
    	                            
    							} else if (displayTarget.getTargetType() == DisplayTargetType.REMOTE_MUSIC_PLAYLIST) {
    								context.dismissButtonTarget2dOverlay();
    								context.displayMusicPlayer(displayTarget);
    							} else if (displayTarget.getTargetType() == DisplayTargetType.YOUTUBE) {
    									try {
    										String urlString = trackableJSONObject.getString("url");
    										Uri youtubeURI = Uri.parse(urlString);
    										// The app-specific URI is tried first. If no activity
    										// handles it, the catch opens the original web URI
    										// instead.
    										Uri youtubeAppURI = ARViewActivity.getYouTubeAppURI(youtubeURI);
    										try {
    											Intent youtube = new Intent(Intent.ACTION_VIEW, youtubeAppURI);
    											context.startActivity(youtube);
    											autoDismissTargets();
    										} catch(ActivityNotFoundException ex) {
    											Intent youtube = new Intent(Intent.ACTION_VIEW, youtubeURI);
    											context.startActivity(youtube);
    											autoDismissTargets();
    										}
    									} catch (JSONException e) {
    										e.printStackTrace();
    									}
    							} else if (displayTarget.getTargetType() == DisplayTargetType.CALENDAR) {
    								// Unlike the other autoDismissTargets branches, this one
    								// removes the overlay before the calendar is shown.
    								autoDismissTargets();
    								context.displayCalendar(displayTarget);
    							} else if (displayTarget.getTargetType() == DisplayTargetType.QUESTION_INTRO) {
    								context.displayQuestionIntro(displayTarget);
    								autoDismissTargets();
    							}
    	                    }
    	                });
            		} catch (JSONException e) {
            			e.printStackTrace();
            		}
            	}
            	// The inner layout is attached, filling this overlay, only when a buttons array
            	// was read.
            	addView(layout, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    		}
		}
    }
    
    public void setButtonParams(ImageButton button, Drawable buttonDrawable) {
    	// Worked example: a 1080x1920 screen with 3 buttons gives top_margin = 236 and
    	// scale_height = (1920 - 256 - 30) / 3 = 544. A 400x200 bitmap then scales to width 1088.
    	// That exceeds 1060, so it becomes 1060 with height 530.
    	top_margin = (screen_width / 5)+20;
    	BitmapDrawable buttonBitmapDrawable = (BitmapDrawable)buttonDrawable;
    	Bitmap buttonBmp = buttonBitmapDrawable.getBitmap();
    	int width = buttonBmp.getWidth();
    	int height = buttonBmp.getHeight();
    	int scale_height = (screen_height - (top_margin+20) - (buttonArray.length()*10))/buttonArray.length();
    	int scale_width = width * scale_height / height;
    	
    	// Keeps 10 pixels clear on each side, and the height is rescaled to preserve the bitmap's
    	// aspect ratio.
    	if (scale_width > (screen_width-20)) {
    		scale_width = screen_width-20;
    		scale_height = scale_width * height / width;
    	}
    	
    	if (button_layout.equals("FLOW")) {
    		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(scale_width, scale_height);
        	// FLOW leaves a 10 pixel gap per slot. With the 544 pixel height above, slot 2 sits at
        	// 236 + 554 * 2 = 1344.
        	params.topMargin = top_margin +  ((scale_height + 10) * button.getId());
        	params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        	button.setLayoutParams(params);
    	} else if (button_layout.equals("FLOW_GAP")) {
    		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(scale_width, scale_height);
        	// FLOW_GAP stacks slots edge to edge. With the same numbers, slot 2 sits at 236 + 544
        	// * 2 = 1324.
        	params.topMargin = top_margin +  (button.getId() * scale_height);
        	params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        	button.setLayoutParams(params);
    	}
    }

    /**
     * dismiss does nothing, and both state queries always report false. Removal is done by
     * dismissTargets and autoDismissTargets.
     */
    @Override
    public void dismiss() {
        // Do nothing
    }

    @Override
    public void dismiss(Handler finishHandler) {

    }

    @Override
    public boolean isDismissing() {
	return false;
    }

    @Override
    public boolean isDismissed() {
	return false;
    }
    
    /**
     * Unconditional removal: detaches the inner layout from its parent, clears the activity's
     * overlay state and flag, and resumes target detection. Setting layout to null makes a second
     * call a no-op.
     */
    public void dismissTargets () {
    	if (layout != null) {
    		ViewGroup parentView = (ViewGroup) layout.getParent();
        	layout.removeAllViews();
        	parentView.removeView(layout);
            layout = null;
        	context.currentOverlay = null;
        	context.overlayExists = false;
        	ARViewActivity.setButtonTargetNonAutoDismiss(false);
        	context.getViewRenderer().setTargetDetection(true);
        }
    } 
    
    /**
     * Performs the same removal as dismissTargets, but is skipped when the target is marked
     * non-auto-dismiss, and target detection stays off.
     */
    public void autoDismissTargets () {
    	if (layout != null && !overlayTarget.non_auto_dismiss) {
    		ViewGroup parentView = (ViewGroup) layout.getParent();
        	layout.removeAllViews();
        	parentView.removeView(layout);
            layout = null;
        	context.currentOverlay = null;
        	context.overlayExists = false;
        	ARViewActivity.setButtonTargetNonAutoDismiss(false);
        }
    }
    

}
