/*
 * Builds an on-screen image button that opens a URL in the browser, using a JSON entry with "url",
 * "file" and "position". The constructor loads the image from materialBase plus file and attaches
 * the click listener. It then adds the button to the activity at a square size of one sixth of the
 * screen width. setLayoutParameters then resizes it to one fifth of the screen width in height,
 * keeping the bitmap's aspect ratio. The static weblinkButton is shared by every instance and
 * holds the most recently created button, while setEnabled and setLayoutParameters act on this
 * instance's own button.
 */
package tw.net.quavalin.airpass.ar;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class WebLink{
	public final int ADDVIEWSUCCESS=1;
	
	private ARViewActivity activity;
	private String url;
	private String file;
	private String position;
	private static ImageButton weblinkButton;
	/** This link's own button; weblinkButton is the newest link's. */
	private ImageButton button;
	private Drawable weblinkDrawable;
	
	public WebLink(ARViewActivity activity,JSONObject weblink,String materialBase){
		this.activity=activity;
		// Both fields refer to the new button, and each later instance replaces the static
		// reference.
		button=weblinkButton=new ImageButton(activity);
		
		try {
			url=weblink.getString("url");
			file=weblink.getString("file");
			position=weblink.getString("position");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// A missing key stops the reads that follow it, so file or position stays null and no
		// button is added.
		if(file!=null&&file!=null&&position!=null){
			String path=materialBase+File.separator+file;
			weblinkDrawable=new BitmapDrawable(BitmapFactory.decodeFile(path));
			
			weblinkButton.setBackgroundDrawable(weblinkDrawable);
			weblinkButton.setAdjustViewBounds(true);
			weblinkButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					browserIntent.setData(Uri.parse(url));
					activity.startActivity(browserIntent);  
					ARViewActivity.setDismissOverlay(false);
				}
			});
			DisplayMetrics dm = activity.getResources().getDisplayMetrics(); 
			int width = dm.widthPixels; 
			// On a screen 1080 pixels wide, the button starts at 180 by 180.
			int buttonSize = width / 6;
			try {
				activity.addContentView(weblinkButton, new ButtonParameter(activity,position,buttonSize,buttonSize).getButtonParams());
				// When the bitmap was decoded, this replaces the square size right away; otherwise
				// the square size stays.
				setLayoutParameters();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Returns the button of the newest WebLink, or null if none has been created.
	 */
	public static ImageButton getWebLinkButton(){
		return weblinkButton;
	}
	
	public void setLayoutParameters(){
		DisplayMetrics dm = activity.getResources().getDisplayMetrics(); 
		int screen_width = dm.widthPixels; 
		
		if(weblinkDrawable!=null){
			BitmapDrawable bd=(BitmapDrawable)weblinkDrawable;
			Bitmap bitmap=bd.getBitmap();
			
			if(bitmap!=null){
				int width= bitmap.getWidth();
				int height= bitmap.getHeight();

				// On a 1080-pixel-wide screen with a 400x200 bitmap, the height is 216 and the
				// width is 400*216/200 = 432.
				int scale_height=screen_width/5;
				int scale_width=(width*scale_height)/height;
				
				button.setLayoutParams(new ButtonParameter(activity,position,scale_width,scale_height).getButtonParams());

			}
		}
	}
	
	public void setEnabled(boolean enabled){
		button.setEnabled(enabled);
	}
}
