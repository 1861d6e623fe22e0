/*
 * Puts a tappable image button for a trackable's shortcut on the AR screen and, when it is tapped,
 * opens the content for its target. The constructor reads "file" and "position" from the shortcut
 * JSON, loads the image from under materialBase, adds the button with a 50 by 50 default and then
 * resizes it from the bitmap in setLayoutParams. A tap turns off target detection, marks the
 * target as current, sends feedback and runs doTrackableShortcut. That method shows a prelaunch
 * explanation if the trackable has one and otherwise opens a viewer chosen by the target type.
 */
package tw.net.quavalin.airpass.ar;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackableShortcut {
	private ARViewActivity activity;
	private Drawable shortcutDrawable;
	/**
	 * Static, so each new instance overwrites it, and getShortcutButton returns only the newest
	 * button.
	 */
	private static ImageButton shortcutButton;
	/** This shortcut's own button; shortcutButton is the newest shortcut's. */
	private ImageButton button;
	private String file;
	private String position;
	private DisplayTarget target;
	/**
	 * Static as well and overwritten by each constructor call.
	 */
	private static String materialBase;
	private static PrelaunchExplanation prelaunchExplanationView;
	
	public TrackableShortcut(ARViewActivity activity, JSONObject trackable_shortcut, DisplayTarget target, String materialBase) {
		
		this.activity = activity;
		this.target = target;
		TrackableShortcut.materialBase = materialBase;
		button = shortcutButton = new ImageButton(activity);
		
		try {
			this.file = trackable_shortcut.getString("file");
			this.position = trackable_shortcut.getString("position");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	// If either key is missing, the button is created but is never shown or given a click
    	// action.
    	if (this.file !=null && this.position != null) {
    	    String path = materialBase + File.separator + file;
    	    shortcutDrawable = new BitmapDrawable(BitmapFactory.decodeFile(path));
    	    shortcutButton.setBackgroundDrawable(shortcutDrawable);
    	    shortcutButton.setAdjustViewBounds(true);
    	    shortcutButton.setOnClickListener(new View.OnClickListener() {
    	    	
    	            public void onClick(View v) {
    	            	
    	            	activity.getViewRenderer().setTargetDetection(false);
    	        		AiRpassManagement.setCurrentDetectedTarget(target);
    	        		AiRpassFeedback.feedbackWithCurrentTarget("USER_TAP_ON_TRACKABLE_SHORTCUT");
    	        		ARLog.d("Feedback: USER_TAP_ON_TRACKABLE_SHORTCUT");
    	            	
    	                doTrackableShortcut();
    	            }
    	        });
  	        	try {
  	        		// The button is added first with a 50 by 50 placeholder at the given position
  	        		// and resized once the bitmap size is known; any failure here is logged.
  	        		activity.addContentView(shortcutButton, new ButtonParameter(activity, position,50,50).getButtonParams());
  	        		setLayoutParams();
  	        	}
  	        	catch(Exception e) {
  	        		e.printStackTrace();
  	        	}
    	}

	}
	
	/**
	 * Sets the button's height to one fifth of the screen width and keeps the bitmap's aspect
	 * ratio: a screen 1080 wide gives a height of 216, and a 300 by 150 image becomes 432 wide
	 * (300*216/150). A bitmap that failed to decode leaves the placeholder size.
	 */
	public void setLayoutParams() {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		int screen_width = dm.widthPixels;
	    BitmapDrawable shortcutBitmapDrawable = (BitmapDrawable) shortcutDrawable;
        Bitmap shortcutBmp = shortcutBitmapDrawable.getBitmap();
        if(shortcutBmp != null) {
	        int width = shortcutBmp.getWidth();
	        int height = shortcutBmp.getHeight();
	        int newHeight = screen_width / 5;
	        int newWidth = width * newHeight / height;
	        button.setLayoutParams(new ButtonParameter(activity, position, newWidth, newHeight).getButtonParams());
        }
	}
	
	public static String getMaterialBase() {
		return materialBase;
	}

	public static PrelaunchExplanation getPrelaunchExplanationView() {
		return prelaunchExplanationView;
	}
	
	public static ImageButton getShortcutButton() {
		return shortcutButton;
	}

	public void setShortcutButtonEnabled(boolean enabled) {
		button.setEnabled(enabled);
	}
	
	/**
	 * Exactly one path runs per tap; when a prelaunch explanation is present, it replaces the type
	 * dispatch entirely.
	 */
	public void doTrackableShortcut() {
		String youtubeUrl = null;
		
		
        if (target.getTrackable().has("prelaunch_explanation")) {
        	// The explanation overlay is kept both in the static field and on the activity, and
        	// the activity's buttons stay off while it is up.
        	prelaunchExplanationView = new PrelaunchExplanation(activity, target);
   			activity.addContentView(prelaunchExplanationView.getPrelaunchExplanationView(), new FrameLayout.LayoutParams(
   				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
   			activity.setPreLaunchExplanationView(prelaunchExplanationView);
        	activity.setButtonEnabled(false);
        }
        else {
        	// Dispatches on the target type; a type not listed here makes the tap do nothing.
        	if (target.getTargetType() == DisplayTargetType.PHOTOFRAME) {
        		// A "source_choosing" value of true asks the user to choose camera or album first,
        		// and false or no key opens the frame directly; a value getBoolean cannot read is
        		// logged and nothing opens.
        		if (target.getTrackable().has("source_choosing")) {
        			try {
						if (target.getTrackable().getBoolean("source_choosing")) {
							SourceChoosingUtil sourceChoosing = new SourceChoosingUtil(activity, DisplayTargetType.PHOTOFRAME.toString(), target);
							activity.addContentView(sourceChoosing.getSourceChoosingView(), new FrameLayout.LayoutParams(
					    				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
							sourceChoosing.doAnimation();
				        	activity.setButtonEnabled(false);
						}
						else {
							activity.displayPhotoFrame(target);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
        		}
        		else {
        			activity.displayPhotoFrame(target);
        		}
	    	}
        	else if(target.getTargetType() == DisplayTargetType.PHOTOGALLERY) {
        		activity.displayPhotoGallery(target);
        	}
        	else if(target.getTargetType() == DisplayTargetType.QUESTION) {
        		activity.displayQuestionaire(target);
        	} 
        	else if(target.getTargetType() == DisplayTargetType.REMOTE_MUSIC_PLAYLIST) {
        		activity.displayMusicPlayer(target);
        	} 
        	else if(target.getTargetType() == DisplayTargetType.YOUTUBE) {
        		try {
        			// Tries the YouTube app form of the URL first and falls back to the plain URL
        			// if no app handles it; a missing "url" is logged and nothing opens.
        			youtubeUrl = target.getTrackable().getString("url");
            		Uri youtubeURI = Uri.parse(youtubeUrl);
            		Uri youtubeAppURI = ARViewActivity.getYouTubeAppURI(youtubeURI);
            		try {
            			Intent youtube = new Intent(Intent.ACTION_VIEW, youtubeAppURI);
            			activity.startActivity(youtube);
            		}
            		catch(ActivityNotFoundException ex)
            		{
            			Intent youtube = new Intent(Intent.ACTION_VIEW, youtubeURI);
            			activity.startActivity(youtube);
            		}  
        		} catch (JSONException e) {
        			e.printStackTrace();
        		}
        	} 
        	else if(target.getTargetType() == DisplayTargetType.CALENDAR) {
        		activity.displayCalendar(target);
        	} 
        	else if(target.getTargetType() == DisplayTargetType.QUESTION_INTRO) {
        		activity.displayQuestionIntro(target);
        	} 
        }
     }
	
}
