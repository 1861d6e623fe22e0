/*
 * Builds a strip of YouTube thumbnails with titles along the bottom of the screen from the
 * "related" list in a trackable's JSON, and slides it in and out. The constructor reads the list,
 * builds the view tree through getRelatedListLayout and then starts the slide-in. getParams hands
 * out layout params and also sizes the strip, so gallery_height is known only after the tree is
 * built. dismiss(Handler) slides the strip away and, once the animation time has passed, asks the
 * ARViewActivity to drop the overlay and updates the dismissing and dismissed flags.
 */
package tw.net.quavalin.airpass.ar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelatedList extends AROverlayFrameLayout {

	/**
	 * Stays null when no target is given; the strip is then never built and layout stays null.
	 */
	private JSONObject trackable = null;
	private final String youtubeUrl = "http://www.youtube.com/embed/";
	/**
	 * Thumbnail URL template; the placeholder segment is replaced by each item's video_id.
	 */
	private final String thumbnailUrl = "http://img.youtube.com/vi/youtube-video-id/default.jpg";
	private JSONArray relatedList;
    private HorizontalScrollView scrollView;
    private Activity context;
    private FrameLayout layout;
    private DisplayTarget overlayTarget;
    /**
     * Views are cached by their index in relatedList so a rebuild can reuse them; release empties
     * both maps.
     */
    private HashMap<Integer, AsyncImageView> thumbnailImageMap = new HashMap<Integer, AsyncImageView>();
    private HashMap<Integer, TextView> videoTextMap = new HashMap<Integer, TextView>();
    private int thumbnail_height;
    private int thumbnail_width;
    /**
     * Set only as a side effect of getParams; it stays zero when no strip was built, so dismiss
     * then animates by zero.
     */
    private int gallery_height;
    /**
     * True from the start of dismiss(Handler) until its delayed runnable clears it.
     */
    private boolean dismissing = false;
    private int screen_width;
    private int screen_height;
    /**
     * Running x offset of the next item inside the shared frame; getParams("video_text") advances
     * it by one thumbnail width plus a 15 px gap.
     */
    private int current_left_margin = 0;
    private boolean dismissed = false;
		
	public RelatedList(Activity context, DisplayTarget overlayTarget) {
		super(context);
		this.context = context;
		this.overlayTarget = overlayTarget;
		// The screen size in pixels drives every size computed in getParams.
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screen_width = dm.widthPixels;
		screen_height = dm.heightPixels;
		if (overlayTarget != null) {
			this.trackable = overlayTarget.getTrackable();
		}
		if (trackable != null) {
			try {
				// A missing "related" object or "list" array throws, is logged and leaves
				// relatedList null, so no view is added.
				relatedList = trackable.getJSONObject("related").getJSONArray("list");
			} 
			catch (JSONException e) {
				e.printStackTrace();
			}
			if (relatedList != null) {
				// The layout must be built before the animation, because building it sets both
				// gallery_height and the layout field that showLayoutAnimation uses.
				this.addView(getRelatedListLayout());
				this.showLayoutAnimation();		
			}
		}
	}
	
	/**
	 * Builds a half-transparent black frame holding a horizontal scroll view; every item goes into
	 * one shared FrameLayout and is spaced by its left margin.
	 */
	private ViewGroup getRelatedListLayout() {
		layout = new FrameLayout(context);
		layout.setBackgroundColor(Color.argb(127, 0, 0, 0));
		layout.setLayoutParams(this.getParams("layout"));
	    scrollView = new HorizontalScrollView(context);
	    scrollView.setLayoutParams(this.getParams("scrollView"));
	    scrollView.setPadding(10, 10, 10, 0);
		layout.addView(scrollView);
		
        // Create and add child layouts
		LinearLayout parentLinear = new LinearLayout(context);
		parentLinear.setOrientation(LinearLayout.HORIZONTAL);                
		parentLinear.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                                                   LinearLayout.LayoutParams.FILL_PARENT));

        // Each of the items is contained in a parent FrameLayout
		FrameLayout parentFrame = new FrameLayout(context);
		parentFrame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                                                  LinearLayout.LayoutParams.FILL_PARENT));
        parentLinear.addView(parentFrame);
	    
        JSONObject JSONObj = null;
        String type = null;
        String title = null;
        // Iterate over every related item and add each into the layout
        for (int i=0; i<relatedList.length(); i++) {
            String video_id;
			String image_url = thumbnailUrl;
			try {
				JSONObj = relatedList.getJSONObject(i);
			} 
			catch (JSONException e) {
				e.printStackTrace();
			}
			if (JSONObj != null) {
				try {
					type = JSONObj.getString("type");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
		    	if (type != null && type.equals("YOUTUBE")) {
		    		try {
		    			// On the first build both maps are empty, so new views are created; the
		    			// else branches re-add cached views with the params they already hold.
		    			if (thumbnailImageMap.get(i) == null) {
		    				video_id = JSONObj.getString("video_id");
		    				title = JSONObj.getString("title");		    				
		    				image_url = image_url.replaceAll("youtube-video-id", video_id);
		    				AsyncImageView thumbnailImage = new AsyncImageView(context);
		    				thumbnailImage.setImage(image_url);
		    	            // The thumbnail takes the current left margin, and the title's params,
		    	            // fetched next, use the same margin before advancing it; this order
		    	            // keeps each title under its own thumbnail.
		    	            thumbnailImage.setLayoutParams(this.getParams("thumbnail"));
		    	            final String video_id_final = video_id;
		    	            thumbnailImage.setOnClickListener(new View.OnClickListener() {
		    		            // Opens the video in the YouTube app by its id; if no activity
		    		            // handles that URI, it opens the web embed URL instead.
		    		            public void onClick(View v) {
		    		            	try
		    		            	{
		    		            		Intent intent = new Intent(Intent.ACTION_VIEW);
		    		            		intent.setData(Uri.parse("vnd.youtube://"+video_id_final));
		    		            		context.startActivity(intent);
		    		            	}
		    		            	catch (ActivityNotFoundException ex) 
		    		            	{ 
		    		            		ex.printStackTrace();
		    		            		Intent videoClient = new Intent(Intent.ACTION_VIEW);
		    		            		videoClient.setData(Uri.parse(youtubeUrl + video_id_final));
		    		            		context.startActivity(videoClient); 
		    		            	} 
		    	            }	           
		    	            });
		    	            thumbnailImageMap.put(i, thumbnailImage);
		    	            parentFrame.addView(thumbnailImage);
		    			}
		    			else {
		    				parentFrame.addView(thumbnailImageMap.get(i));
		    			}
		    			if (videoTextMap.get(i) == null) {
		    				TextView videpText = new TextView(context);
		    				videpText.setText(title);
		    				videpText.setTextColor(Color.rgb(255, 255, 255));
		    				videpText.setTextSize(10);
		    				// The title is as wide as the thumbnail, 40 px tall and 5 px below it.
		    				// Example: on a 1080 px wide screen each step is 270 + 15, so items
		    				// start at x = 0, 285 and 570.
		    				videpText.setLayoutParams(this.getParams("video_text"));
		    				videpText.setGravity(Gravity.CENTER_VERTICAL);
		    				videoTextMap.put(i, videpText);
		    				parentFrame.addView(videpText);
		    			}		    			
		    			else {
		    				parentFrame.addView(videoTextMap.get(i));
		    			}
		    		} 
		    		catch (JSONException e) {
		    			e.printStackTrace();
		    		}
		    	}
			}
        }
	    
        // The scroll view gets its single child only after all items are in place; the constructor
        // adds the outer frame, not the scroll view.
        scrollView.addView(parentLinear);
		return layout;
	}
	
	/**
	 * Drops the cached views for each index and returns at once if the list was never read.
	 */
	public void release() {
		if (relatedList == null) {
			return;
		}
		for (int i=0; i<relatedList.length(); i++) {
			AsyncImageView thumbnailImage = thumbnailImageMap.get(i);
			// Only YouTube entries get a thumbnail
			if (thumbnailImage != null) {
				thumbnailImage.removeCallbacks(null);
			}
			thumbnailImageMap.remove(i);
			videoTextMap.remove(i);
		}
	}
	
	public DisplayTarget getOverlayTarget() {
		return overlayTarget;
	}
	
	/**
	 * Has no body; the Handler variant below does the dismissal.
	 */
	public void dismiss() {
		
	}
	
	public void dismiss(final Handler finishHandler) {
		
		dismissing = true;
		// Moves the strip down by its own height, and fillAfter keeps it there until it is
		// removed.
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0, gallery_height);
		anim.setDuration(1000);
		anim.setRepeatCount(0);
		anim.setFillAfter(true);

		if (layout != null) {
			layout.startAnimation(anim);
		}
		
		// The runnable is posted through a Handler on the calling thread and delayed by the
		// animation's own duration, so removal happens as the slide ends.
		new Handler().postDelayed(
				new Runnable() {
			        public void run() {
			        	// Only an ARViewActivity can drop the overlay; with any other context the
			        	// flags are left as they are and dismissing stays true.
			        	if (context instanceof ARViewActivity) {
			        		ARLog.d("INTER Related List moveout animation is finished, should be dismissed.");
							((ARViewActivity) context).dismissOverlay();
							if (finishHandler != null) {
								// Message code 0 tells the caller that the slide-out has finished.
								finishHandler.sendEmptyMessage(0);
							}
							dismissed = true;
							dismissing = false;
			        	}
			        	else {
			        		ARLog.d("(moveout)what context am I: "+context.getClass().getCanonicalName());
			        	}
			        };
			    }, 
			    anim.getDuration());
	}
	
	public boolean isDismissing() {
		return this.dismissing ;
	}
	
	/**
	 * Recomputes all sizes from the screen width on every call. A width of 1080 gives thumbnails
	 * of 270 by 202 (270*3/4 rounded down) and a strip 262 tall (202 + 60). An unknown type string
	 * returns null.
	 */
	private FrameLayout.LayoutParams getParams(String type) {
    	FrameLayout.LayoutParams params = null;
        thumbnail_width = screen_width / 4;            
        thumbnail_height = thumbnail_width * 3 / 4;
        gallery_height = (thumbnail_height + 60);
        if (type.equals("layout")) {
        	params = new FrameLayout.LayoutParams(screen_width, gallery_height);
        	params.gravity = Gravity.BOTTOM;
        }
        if (type.equals("scrollView")) {
        	params = new FrameLayout.LayoutParams(screen_width, gallery_height);    
        }
        if (type.equals("thumbnail")) {
        	params = new FrameLayout.LayoutParams(thumbnail_width, thumbnail_height);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.leftMargin = current_left_margin;
        }
        if (type.equals("video_text")) {
        	params = new FrameLayout.LayoutParams(thumbnail_width, 40);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.leftMargin = current_left_margin;
            params.topMargin = (thumbnail_height + 5);
            // Only this branch changes state, so it must be requested exactly once per item and
            // after that item's thumbnail params.
            current_left_margin = current_left_margin + thumbnail_width + 15;
        }        
        return params;
    }
	
	private void showLayoutAnimation() {
		// Starts one strip height below its place and slides up over one second; setAnimation lets
		// it run from the first frame in which the strip is drawn.
		TranslateAnimation anim=new TranslateAnimation(0 , 0 , gallery_height , 0);
		anim.setDuration(1000);
		anim.setRepeatCount(0);
		layout.setAnimation(anim);
	}

	@Override
	public boolean isDismissed() {
		return this.dismissed;
	}

}
