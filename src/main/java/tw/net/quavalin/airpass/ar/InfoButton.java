/*
 * Builds an explanation overlay and a top-left info button on top of an activity's content, driven
 * by a JSON material description. The constructor reads settings, then setExplanationOverlay
 * creates the shared button and overlay views and decides whether to show them, and
 * setInfoIconImage styles and places the button; both do nothing without an explanation_image.
 * Auto-showing depends on a per-post flag kept in SharedPreferences and on a static map that lasts
 * only for the process. showExplanation toggles the overlay together with the button and the
 * ARViewActivity's buttons, so the activity must be an ARViewActivity.
 */
package tw.net.quavalin.airpass.ar;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoButton {
	// for measure the size of the screen
	private int screen_width;
	private int screen_height;

	private boolean hasExplanationImage = false;

	/**
	 * Static, so setInfoButton and every instance's showExplanation act on the most recently
	 * created button.
	 */
	private static ImageButton infoButton;
	private FrameLayout explanationLayout;
	private ImageView explanationView;

	private Bitmap explanationImage;
	private boolean hasExplanationBgColor = false;
	private boolean isExplanationImgFront = false; // record current explanation view status
	private boolean isFirstTimeOverlay = true; //whether the explanation overlay is first time showing or not
	private boolean alwaysShowExplanation = false;
	private static boolean hasShownExplanation = false; 
	public final int ADDVIEWSUCCESS =1;

	private Activity activity;
	private SharedPreferences settings;
	private Drawable infoButtonDrawable;
	
	private JSONObject materialInfo;
	private String materialBase;
	private String postName;
	private ARViewRenderer mRenderer;
	private final String hasShown = "hasShown";
	/**
	 * Maps a post name to hasShown once its overlay has been built; being static, it outlives
	 * instances but not the process.
	 */
	private static HashMap<String,String> postExplanationMap = new HashMap<String,String>();
	
	public InfoButton(Activity activity, String postName, JSONObject materialInfo,String materialBase , ARViewRenderer mRenderer){
		this.activity = activity;
		this.materialInfo = materialInfo;
		this.materialBase = materialBase;
		this.mRenderer = mRenderer;
		this.postName = postName;

		// set the screen size parameters
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		this.screen_width = metrics.widthPixels;
		this.screen_height = metrics.heightPixels;
		
		settings = activity.getSharedPreferences("Preference",Context.MODE_PRIVATE);
		// The key is "overlay " plus the post name, so each post is tracked separately.
		if (!settings.getBoolean("overlay "+postName, false)) {
			isFirstTimeOverlay = true;
		} else {
			isFirstTimeOverlay = false;
		}
		
		Log.d("hello", "containsKey ?" +postExplanationMap.containsKey(postName) );
		Log.d("hello", "postName = " + postName);
		Log.d("hello", "1. postExplanationMap ＝" + postExplanationMap ); 
		
		// True only when the map already holds the hasShown marker for this post from earlier in
		// this process.
		if(postExplanationMap.containsKey(postName)){
			if(postExplanationMap.get(postName).equals(hasShown)){
				hasShownExplanation = true;
			} else{
				hasShownExplanation = false;
			}
		} else {
			hasShownExplanation = false;
		}
		
		Log.d("hello", "isFirstTimeOverlay ＝" + isFirstTimeOverlay ); 
		Log.d("hello", "hasShownExplanation ＝" + hasShownExplanation ); 

		// parse "always_show_explanation"
		if (materialInfo.has("always_show_explanation")) {
			try {
				alwaysShowExplanation = materialInfo.getBoolean("always_show_explanation");
			} catch (JSONException je) {
				je.printStackTrace();
			}
		}

		// when  There is an "explanation_image", we will parse and prepare it for rendering.
		// parse "explanation_image"
		if (materialInfo.has("explanation_image")) {
			try {
				// decodeFile gives null for a missing or undecodable file, yet hasExplanationImage
				// is still set and sizing then falls back to screen width by wrap-content.
				String explanationImagePath = new StringBuilder(String.valueOf(materialBase)).append(File.separator).append(materialInfo.getString("explanation_image")).toString();
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				if(explanationImagePath != null) {
					explanationImage = BitmapFactory.decodeFile(explanationImagePath, options);
				}
				hasExplanationImage = true;
				
				// parse "explanation_bg_color"
				if (materialInfo.has("explanation_bg_color")) {
					hasExplanationBgColor = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		setExplanationOverlay();
		setInfoIconImage();
	}

	private void setExplanationOverlay(){
		if(hasExplanationImage) {
			explanationView = new ImageView(activity);
			// The button is created here, so setInfoIconImage must run after this method, as the
			// constructor does.
			infoButton = new ImageButton(activity);
			explanationView.setImageBitmap(explanationImage);
			
			if(hasExplanationBgColor) {
				try {
					// The full-screen background layer exists only when a colour is given;
					// otherwise explanationLayout stays null and showExplanation skips it.
					explanationLayout = new FrameLayout(activity);
					JSONObject bgJSONObj = materialInfo.getJSONObject("explanation_bg_color");
					int a = bgJSONObj.getInt("a");
					int r = bgJSONObj.getInt("r");
					int g = bgJSONObj.getInt("g");
					int b = bgJSONObj.getInt("b");
					explanationLayout.setBackgroundColor(Color.argb(a, r, g, b));
					explanationLayout.setOnTouchListener(explanationOnTouchListener);
					FrameLayout.LayoutParams explanationLayoutParams = new FrameLayout.LayoutParams(
							screen_width,
							screen_height
							);
					activity.addContentView(explanationLayout, explanationLayoutParams);
					
					// Passed false whenever the background layer is added; nothing in this class
					// passes true.
					mRenderer.setTargetDetection(false);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			explanationView.setAdjustViewBounds(true);
			explanationView.setOnTouchListener(explanationOnTouchListener);
			FrameLayout.LayoutParams explanationImageParams;
			if(explanationImage != null){
				int explanation_height = screen_height;
				// Fits the image inside the screen keeping its ratio: fill the height, and if too
				// wide, fill the width; e.g. screen 1080x1920 and image 800x600 give 2560 wide, so
				// 1080x810.
				int explanation_width = explanation_height * explanationImage.getWidth() / explanationImage.getHeight();

				if (explanation_width > screen_width){
					explanation_width = screen_width;
					explanation_height = explanation_width * explanationImage.getHeight() / explanationImage.getWidth();
				}

				explanationImageParams = new FrameLayout.LayoutParams(
						explanation_width,
						explanation_height
				);
			} else {
				explanationImageParams = new FrameLayout.LayoutParams(
						screen_width,
						FrameLayout.LayoutParams.WRAP_CONTENT
				);
			}

			explanationImageParams.gravity = Gravity.CENTER;
			activity.addContentView(explanationView, explanationImageParams);

			// show explanation on the first overlay, or when it should always show and has not been shown yet
			if (isFirstTimeOverlay || (alwaysShowExplanation && !hasShownExplanation)) {
				showExplanation(true);
				hasShownExplanation = true;
			} else {
				showExplanation(false);
			}

			// commit writes synchronously, so after a restart this post no longer counts as a
			// first overlay.
			if (isFirstTimeOverlay) {
				// remember that the first overlay has been shown for this post
				settings.edit().putBoolean("overlay "+postName,true).commit();
			} 
			// set explanation_image status
			postExplanationMap.put(postName,hasShown);
			Log.d("hello", "postExplanationMap ＝" + postExplanationMap ); 
		}
	}

	private void setInfoIconImage(){
		if(hasExplanationImage) {
			Resources res = activity.getResources();

			if (materialInfo.has("explanation_icon")) {
				try {
					String explanation_icon = materialInfo.getString("explanation_icon");
					String path = new StringBuilder(String.valueOf(materialBase)).append(File.separator).append(explanation_icon).toString();
					// A custom icon is decoded from the material base; setLayoutParams then
					// resizes the button to its proportions.
					infoButtonDrawable = new BitmapDrawable(BitmapFactory.decodeFile(path));
					infoButton.setBackgroundDrawable(infoButtonDrawable);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				infoButtonDrawable = res.getDrawable(android.R.drawable.ic_menu_info_details);
				infoButton.setBackgroundDrawable(infoButtonDrawable);
			}

			infoButton.setAdjustViewBounds(true);
			infoButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isExplanationImgFront) {
						showExplanation(false);
					} else {
						showExplanation(true);
					}
				}
			});

			try {
				// The initial button is a square one tenth of the screen width, pinned top-left
				// with 10-pixel margins.
				int infoButtonSize = screen_width / 10;
				FrameLayout.LayoutParams infoButtonParams = new FrameLayout.LayoutParams(infoButtonSize, infoButtonSize);
				infoButtonParams.gravity = Gravity.TOP | Gravity.LEFT;

				if (hasExplanationImage) {
					FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(infoButtonSize, infoButtonSize);
					buttonParams.gravity = Gravity.TOP | Gravity.LEFT;
					buttonParams.setMargins(10, 10, 0, 0);
					infoButton.setLayoutParams(buttonParams);
					activity.addContentView(infoButton, buttonParams);
				} else {
					activity.addContentView(infoButton, infoButtonParams);
				}
				setLayoutParams();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Touching either layer hides a visible explanation, and the touch is consumed either way.
	 */
	private View.OnTouchListener explanationOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (isExplanationImgFront) {
				showExplanation(false);
			}
			return true;
		}
	};
	
	/**
	 * While shown, the button and the activity's buttons are disabled and the background is raised
	 * before the image so the image sits on top; hiding uses INVISIBLE, keeping the views laid
	 * out.
	 */
	public void showExplanation(boolean show){
		if (show) {
			infoButton.setEnabled(false);
			isExplanationImgFront = true;
			if (explanationLayout != null) {
				explanationLayout.setVisibility(View.VISIBLE);
				explanationLayout.bringToFront();
			}
			if (explanationView != null) {
				explanationView.setVisibility(View.VISIBLE);
				explanationView.bringToFront();
			}
			((ARViewActivity) activity).setButtonEnabled(false);

		} else {
			infoButton.setEnabled(true);
			isExplanationImgFront = false;
			if (explanationLayout != null) {
				explanationLayout.setVisibility(View.INVISIBLE);
			}
			if (explanationView != null) {
				explanationView.setVisibility(View.INVISIBLE);
			}
			((ARViewActivity) activity).setButtonEnabled(true);
		}
	}

	public void infoBtnBringToFront() {		
		// Runs on the UI thread so any thread may call it; infoButton is null until an instance
		// with an explanation image exists.
		activity.runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				if(infoButton!=null){
					infoButton.bringToFront();
				}
			}
		});
	}
	
	public static void setInfoButton(boolean able) {
		if (infoButton !=null) {
			infoButton.setEnabled(able);
		}
	}
	
	public void setLayoutParams(){
		// Height is one eighth of the screen width and width keeps the icon's ratio, e.g. a
		// 1080-wide screen and a 200x100 icon give 270x135; a null bitmap keeps the earlier square
		// size.
		if(materialInfo.has("explanation_icon") ) {
			BitmapDrawable infoButtonBitmapDrawable = (BitmapDrawable) infoButtonDrawable;
			Bitmap infoButtonBmp = infoButtonBitmapDrawable.getBitmap();
			if(infoButtonBmp != null) {
				int width = infoButtonBmp.getWidth();
				int height = infoButtonBmp.getHeight();

				int buttonHeight = screen_width / 8;
				int buttonWidth =  width * buttonHeight / height;
				FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(buttonWidth, buttonHeight);
				buttonParams.gravity = Gravity.TOP | Gravity.LEFT;
				buttonParams.setMargins(10, 10, 0, 0);

				infoButton.setLayoutParams(buttonParams);
			}
			
		}
	}
	
	public boolean isExplanationImgFront(){
		return isExplanationImgFront;
	}
}
