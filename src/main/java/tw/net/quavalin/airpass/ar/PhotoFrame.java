/*
 * Shows a live camera preview under a selectable overlay image, takes a photo, rotates and crops
 * it to 4:3, draws the chosen overlay into it, saves it as a JPEG and then offers sharing or a
 * configured next step. Settings come from a JSON string in the launching intent: "frames" enables
 * the overlay switcher, arrows and thumbnail gallery, "next_step" replaces sharing with another
 * module, and a "locationCheck" extra starts a loop that checks the device position every 5
 * seconds and blocks the screen with a dialog when it is out of range. Static fields (camera type,
 * selected frame, preview and gallery flags, screen sizes, the JSON) outlive the instance, so a
 * relaunch after switching cameras picks up where it left off. The isPreview flag, flipped through
 * showShareButton, moves the screen between the shutter controls and the share controls. A
 * "choosingPhotoPath" extra skips the camera and opens straight into review of that photo.
 */
package tw.net.quavalin.airpass.ar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.net.quavalin.airpass.ar.PhotoFramePreviewSurface.FlashMode;

/**
 * Implements ViewSwitcher.ViewFactory so the overlay ImageSwitcher gets its image views from
 * makeView.
 */
public class PhotoFrame extends BaseActivity implements ViewSwitcher.ViewFactory{

	/**
	 * Launches the camera for taking pictures with photo frames.
	 */

	private static DisplayTarget currentTarget;
	/**
	 * Static, like JSONString, so a relaunch whose intent carries no extras (the camera switch
	 * without a next step) still has the previous configuration and restarts the location loop.
	 */
	private static JSONObject locationCheck = null;
	private static String JSONString = null;
	/**
	 * -1 means no overlay has been chosen yet, and onCreate then selects frame 0. A relaunch keeps
	 * the value so the same frame comes back, and onBackPressed resets it to -1.
	 */
	private static int imageSwitcherPosition = -1;
	private static int screen_height;
	private static int screen_width;
	/**
	 * Height of the preview area, screen_width * 4 / 3; on a 1080-pixel-wide screen that is 1440.
	 */
	private static int photoFrame_height;
	/**
	 * The camera switch flips this before relaunching, so the new instance opens the other camera
	 * when it builds its surface.
	 */
	private static PhotoFramePreviewSurface.CameraType type = PhotoFramePreviewSurface.CameraType.BackCamera;
	/**
	 * True while the live preview is up; false while a taken shot or an injected photo is under
	 * review.
	 */
	private static boolean isPreview = true;
	/**
	 * Tracks whether the thumbnail gallery and arrows are currently shown, so showShareButton
	 * knows whether to hide or reopen them.
	 */
	private static boolean isSecondLayer = true;
	
	private PhotoFramePreviewSurface surfaceView;
	private ThumbnailGallery photoGallery;
	private FrameLayout layout,second_layer_layout,cameraBg,bubbleLayout,locationLayout;
	private ImageView pictureImageView;
	private DrawView shareRect;
	private Drawable saveFinishDrawable,pictureDrawable;
	private Button cameraBtn,flashBtn,noflashBtn,switchCameraBtn,leftArrow,rightArrow,shareBtn;
	private ImageSwitcher imageSwitcher;
	private ImageView switcherImageView;
	private Bitmap pictureBitmap;
	private PhotoFrameGalleryAdapter bottomImageAdapter;
	private Bundle bundle;
	private int button_size,arrow_size;
	private String filename,currentImageFileName,materialBase,event_tip,injectedImagePath,invalid_location_message;

	/**
	 * showMiniGallery reads the parity before the caller increments, so each call-then-increment
	 * pair toggles the gallery: starting at 1 it shows and becomes 2, the next pair hides and
	 * makes it 3.
	 */
	private int click = 1; // 奇數撥出、偶數收回
	private int thumbnailImageWidth;
	/**
	 * Number of thumbnails fitted across the screen; used for thumbnail width and for how far
	 * switchImage scrolls the gallery.
	 */
	private int thumbnailImageNumber = 5;
	private final String PHOTOFRAME = "PhotoFrame";
	/**
	 * intentToPhotoFrame makes onPause tear down the views when relaunching itself;
	 * isLocationOutOfBound holds checkLocation's result; doCheckLocationTask lets the location
	 * loop reschedule; isInFront is true between onResume and onPause; hasNextStep is set when the
	 * JSON has "next_step".
	 */
	private boolean intentToPhotoFrame = false,isLocationOutOfBound = false,doCheckLocationTask = true,isInFront,hasNextStep = false,hasThumbnailBgColor;
	private JSONObject trackable,thumbnail_bg_color;
	private JSONArray frames,locations;
	private int distance_in_meter;
	/**
	 * Built once by setDialog with the out-of-range message and shown by the location loop.
	 */
	private AlertDialog dialog;

	/*按鈕點擊處理*/
	private View.OnClickListener buttonClickListener = new View.OnClickListener(){
		// Dispatches on the identity of the clicked button; every button shares this one listener.
		public void onClick(View v) {
			if(v == cameraBtn){
				// With overlays, the shutter fires only once the adapter has the selected
				// overlay's bitmap, so a saved photo always gets its overlay; a tap before that is
				// ignored.
				if(frames != null){
					if(bottomImageAdapter.isImageReady(imageSwitcherPosition)){
						surfaceView.getCamera().takePicture(myShutterCallback, null, myJpegCallback);
						AiRpassFeedback.feedbackWithCurrentTarget("USER_TAKE_PHOTOFRAME");
					}
				}else{
					surfaceView.getCamera().takePicture(myShutterCallback, null, myJpegCallback);
					AiRpassFeedback.feedbackWithCurrentTarget("USER_TAKE_PHOTOFRAME");
				}
			}
			else if(v == flashBtn){
				// The visible button names the action: flashBtn turns the torch on, then
				// setFlash(Off) swaps it for noflashBtn. On the front camera the button is only
				// disabled.
				if(type == PhotoFramePreviewSurface.CameraType.BackCamera){
					setFlash(FlashMode.FlashModeOff);
					surfaceView.setFlashMode(FlashMode.FlashModeTorch);
				}else
					flashBtn.setEnabled(false);
			}
			else if(v == noflashBtn){
				// Reverse of the flash button: torch off, and flashBtn is shown again.
				setFlash(FlashMode.FlashModeTorch);
				surfaceView.setFlashMode(FlashMode.FlashModeOff);
			}
			else if(v == switchCameraBtn){
				ARLog.d("switch camera");
				// Flips the static camera type before the relaunch so the new instance opens the
				// other camera; the camera is released first so that instance can open it.
				if(type == PhotoFramePreviewSurface.CameraType.BackCamera)
					type = PhotoFramePreviewSurface.CameraType.FrontCamera;
				else if(type == PhotoFramePreviewSurface.CameraType.FrontCamera)
					type = PhotoFramePreviewSurface.CameraType.BackCamera;
				surfaceView.releaseCamera();
				finish();
				// With a next step the same intent is relaunched to keep its extras; otherwise a
				// bare intent is used and the new instance relies on the static JSON, and
				// intentToPhotoFrame makes onPause strip this instance's views.
				if(hasNextStep){
					Intent intent = getIntent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					finish();
					overridePendingTransition(0, 0);
					startActivity(intent);
				}else{
					Intent intent = new Intent();
					intent.setClass(PhotoFrame.this, PhotoFrame.class);
					intentToPhotoFrame = true;
					startActivity(intent);
				}
				// The adapter is released after the new activity has been started; the new
				// instance builds its own.
				if(frames != null){
					bottomImageAdapter.release();
					bottomImageAdapter = null;
				}
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
			else if(v == leftArrow){
				// Wraps around: from frame 0 it goes to the last gallery item, e.g. with 4 frames
				// from 0 to 3.
				if(imageSwitcherPosition > 0)
					switchImage(imageSwitcherPosition - 1, true, 1);
				else
					switchImage(photoGallery.getCount() - 1, true, 1);
			}
			else if(v == rightArrow){
				// Wraps from the last frame back to 0.
				if(imageSwitcherPosition < frames.length() - 1)
					switchImage(imageSwitcherPosition + 1, true, 2);
				else
					switchImage(0, true, 2);
			}
			else if(v == shareBtn){
				// With a next step this button moves on instead of sharing; only a module of type
				// "QUESTION" opens the questionnaire, with the module JSON, material base and
				// photo path, and this activity finishes so back does not return here. Other
				// module types only send the feedback event.
				if(hasNextStep){
					AiRpassFeedback.feedbackWithCurrentTarget("USER_TAP_ON_NEXT_STEP");
					String moduleType = null;
					try {
						moduleType = trackable.getJSONObject("next_step").getJSONObject("module").getString("type");
					} catch (JSONException e1) {e1.printStackTrace();}
					if(moduleType != null && moduleType.equals("QUESTION")){
						Intent intent = new Intent();
						intent.setClass(PhotoFrame.this, QuestionnaireActivity.class);
						Bundle bundle = new Bundle();
						try {
							bundle.putString("module", trackable.getJSONObject("next_step").getJSONObject("module").toString());
							bundle.putString("materialBase", materialBase);
							bundle.putString("InjectedImagePath", injectedImagePath);
							intent.putExtras(bundle);
						} catch (JSONException e) {e.printStackTrace();}
						startActivity(intent);
						finish();
					}
				}else{
					sharePhotoTask();
					AiRpassFeedback.feedbackWithCurrentTarget("USER_PREPARE_SHARE_PHOTOFRAME");
				}
			}
		}
	};

	/**
	 * A direct tap on a thumbnail switches the frame without scrolling the gallery.
	 */
	private AdapterView.OnItemClickListener cameraGalleryOnItemClickListener = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			imageSwitcherPosition = position;
			switchImage(position, false, 0);
		}
	};

	private AdapterView.OnItemSelectedListener cameraGalleryOnItemSelectedListener = new AdapterView.OnItemSelectedListener(){
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}
		public void onNothingSelected(AdapterView<?> parent) {}
	};

	/*點擊畫面自動對焦*/
	private View.OnTouchListener autoFocusOnTouchListener = new View.OnTouchListener(){
		// Consumes every event so the layout keeps the whole gesture; autofocus runs only when the
		// device reports it and a camera surface exists, which is not the case for an injected
		// photo.
		public boolean onTouch(View v, MotionEvent event) {
			if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS) && surfaceView != null)
				surfaceView.getCamera().autoFocus(myAutoFocusCallback);
			return true;
		}
	};

	/*底圖觸控：對焦、回預覽、左右滑動切換底圖*/
	private View.OnTouchListener imageSwitcherOnTouchListener = new View.OnTouchListener(){
		// Start and end x of one gesture, kept across its DOWN and UP events.
		int downX, upX;

		public boolean onTouch(View v, MotionEvent event) {
			// Runs on each touch event of the gesture, DOWN and UP alike.
			if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS) && surfaceView != null)
				surfaceView.getCamera().autoFocus(myAutoFocusCallback);
			// Touching the frame while reviewing a shot restarts the preview. The still image in
			// cameraBg stays up for 500 ms before it is cleared and released. An injected photo
			// has no camera and no preview to go back to.
			if(!isPreview && surfaceView != null){
				if(surfaceView != null)
				surfaceView.getCamera().startPreview();
				// The Handler is created on the UI thread, so handleMessage touches the views
				// there; the worker thread only waits 500 ms and posts.
				android.os.Handler mHandler = new android.os.Handler(){
					// 用Handler來UpdateUI
					public void handleMessage(Message m){
						cameraBg.setVisibility(View.INVISIBLE);
						cameraBg.removeAllViews();
						pictureBitmap = null;
						pictureImageView = null;
						if(pictureDrawable!=null){
							pictureDrawable.setCallback(null);
							pictureDrawable = null;
						}
					}
				};
				Thread mThread = new Thread(){
					public void run(){
						try{
							Thread.sleep(500);
							Message msg = mHandler.obtainMessage();
							mHandler.sendMessage(msg);
						}catch(InterruptedException e){
							e.printStackTrace();
						}
					}
				};
				mThread.start();
				// The mode flips at once, so the camera controls return while the still is still
				// covering the preview.
				isPreview = true;
				showShareButton(isPreview);
			}
			else if(frames != null){
				// Returning true on DOWN is what keeps the later UP event coming to this listener.
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					downX = (int) event.getX();
					return true;
				}
				if(event.getAction() == MotionEvent.ACTION_UP){
					upX = (int) event.getX();
					int index;
					// A move of more than 50 px counts as a swipe: down 300, up 380 gives 80, so
					// the previous frame is shown. From frame 0 it wraps to the last one without
					// reopening the gallery.
					if(upX - downX > 50){ // 向右滑，切到前一張
						index = imageSwitcherPosition - 1;
						if(index < 0){
							switchImage(photoGallery.getCount() - 1, true, 1);
							return true;
						}
						switchImage(index, true, 1);
						// An even click means the gallery is hidden, so a swipe reopens it.
						if(click % 2 == 0){
							showMiniGallery();
							++click;
						}
						return true;
					}
					if(downX - upX > 50){ // 向左滑，切到下一張
						index = imageSwitcherPosition + 1;
						if(index >= photoGallery.getCount()){
							switchImage(0, true, 2);
							return true;
						}
						switchImage(index, true, 2);
						if(click % 2 == 0){
							showMiniGallery();
							++click;
						}
						return true;
					}
					// Only zero movement counts as a tap and toggles the gallery; a move of 1 to
					// 50 px is consumed and does nothing.
					if(upX - downX == 0){ // 點擊切換底圖Gallery
						showMiniGallery();
						++click;
					}
					return true;
				}
			}
			// Reached after restarting the preview and when there are no frames, letting the event
			// fall through to other listeners.
			return false;
		}
	};

	Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback(){
		// The focus result is ignored; focusing is started by the touch listeners.
		public void onAutoFocus(boolean success, Camera camera) {}
	};

	Camera.ShutterCallback myShutterCallback = new Camera.ShutterCallback(){
		// Covers the preview with the black cameraBg until the JPEG callback adds the still image
		// to it.
		public void onShutter() {
			cameraBg.setVisibility(View.VISIBLE);
		}
	};

	/*拍照完成：旋轉裁切、合成底圖並儲存*/
	Camera.PictureCallback myJpegCallback = new Camera.PictureCallback(){
		public void onPictureTaken(byte[] data, Camera camera) {
			pictureBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			Matrix vMatrix = new Matrix();
			// The sensor image is landscape; the back camera needs 90 degrees to become portrait,
			// the front one 270 plus a horizontal flip so the shot matches the mirrored preview.
			if(type == PhotoFramePreviewSurface.CameraType.BackCamera)
				vMatrix.setRotate(90);
			else{
				vMatrix.setRotate(270);
				vMatrix.postScale(-1, 1); // 前鏡頭左右翻轉
			}
			// Crops a 4:3 region before rotating: for a 1920x1080 frame the region is 1440 wide
			// and 480 is left over. The back camera keeps x 0 to 1440, the front keeps x 480 to
			// 1920, and after rotation both give a 1080x1440 portrait matching the preview's 3:4
			// area.
			int bitmap_width = pictureBitmap.getWidth() - pictureBitmap.getHeight() * 4 / 3;
			int original_width = pictureBitmap.getHeight() * 4 / 3;
			int original_height = pictureBitmap.getHeight();
			try{
				if(type == PhotoFramePreviewSurface.CameraType.BackCamera){
					bitmap_width = 0;
					pictureBitmap = Bitmap.createBitmap(pictureBitmap, bitmap_width, 0, original_width, original_height, vMatrix, true);
				}else
					pictureBitmap = Bitmap.createBitmap(pictureBitmap, bitmap_width, 0, original_width, original_height, vMatrix, true);
			}catch(Exception e){
				e.printStackTrace();
			}
			pictureDrawable = new BitmapDrawable(pictureBitmap);
			pictureImageView = new ImageView(PhotoFrame.this);
			pictureImageView.setImageDrawable(pictureDrawable);
			pictureImageView.setAdjustViewBounds(true);
			// Same size and top alignment as the preview area, so the still lines up with what was
			// shown live.
			FrameLayout.LayoutParams cameraParams = new FrameLayout.LayoutParams(screen_width, screen_width * 4 / 3);
			cameraParams.gravity = (Gravity.TOP|Gravity.CENTER_HORIZONTAL);
			pictureImageView.setLayoutParams(cameraParams);
			cameraBg.addView(pictureImageView);

			// The overlay is drawn straight into pictureBitmap, the bitmap the review view already
			// shows, so both the screen and the saved file carry it.
			Canvas cv = new Canvas(pictureBitmap);
			Paint paint = new Paint();
			if(frames != null){
				Bitmap photoFrameBmp = bottomImageAdapter.getImageBitmap(imageSwitcherPosition);
				if(photoFrameBmp != null){
					float width = photoFrameBmp.getWidth();
					float height = photoFrameBmp.getHeight();
					Matrix matrix = new Matrix();
					// The photo is now rotated, so its width is original_height and its height
					// original_width. A 540x720 overlay on a 1080x1440 photo gets scale 2.0 on
					// both axes and is drawn from the top-left corner.
					float scaleWidth = original_height / width;
					float scaleHeight = original_width / height;
					matrix.postScale(scaleWidth, scaleHeight);
					photoFrameBmp = Bitmap.createBitmap(photoFrameBmp, 0, 0, (int) width, (int) height, matrix, true);
					cv.drawBitmap(photoFrameBmp, 0, 0, paint);
				}
			}

			// The name is epoch milliseconds plus ".jpg". currentImageFileName keeps it after
			// filename is cleared, and injectedImagePath keeps the full path for sharing and the
			// next step.
			filename = String.format("%1$d.jpg", System.currentTimeMillis());
			currentImageFileName = filename;
			// Directory and file both come from AiRpassManagement.getPhotoBasePath(); the
			// directory is created on the first save.
			File file = new File(AiRpassManagement.getPhotoBasePath(), filename);
			File file_dir = new File(AiRpassManagement.getPhotoBasePath());
			injectedImagePath = AiRpassManagement.getPhotoBasePath() + File.separator + filename;
			if(!file_dir.exists())
				file_dir.mkdirs();
			try{
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
				// Full-quality JPEG. On FileNotFoundException or IOException the errors are only
				// printed: the mode stays in preview, the share controls never appear and the
				// still stays over the preview.
				pictureBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				bos.flush();
				bos.close();
				// Only after a written file does the screen move to review and show the share
				// controls.
				isPreview = false;
				showShareButton(isPreview);
				// Asks the media scanner to index the new file so it appears in the device's photo
				// gallery.
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri contentUri = Uri.fromFile(new File(AiRpassManagement.getPhotoBasePath(), filename));
				mediaScanIntent.setData(contentUri);
				sendBroadcast(mediaScanIntent);
				showImageSaveFinish();
				if(frames != null){}
				filename = null;
			}catch(FileNotFoundException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	};

	/**
	 * Stores the target in a class-wide field, so it is shared by every instance.
	 */
	public static void setCurrentTarget(DisplayTarget target) {
		currentTarget = target;		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Extras are null when the activity was relaunched with a bare intent by the camera
        // switch; the static fields then keep the earlier values.
        bundle = getIntent().getExtras();

        if (bundle != null){
        	// When extras exist, JSONString is overwritten even if "json" is missing, which leaves
        	// it null and turns off all JSON-driven features.
        	JSONString = bundle.getString("json");
        	if(bundle.containsKey("locationCheck"))
		    try {locationCheck = new JSONObject(bundle.getString("locationCheck"));} catch (JSONException e2) {e2.printStackTrace();}
        	// A chosen photo path puts the activity in injected mode: no camera surface is built
        	// and the photo is shown under review at the end of onCreate.
        	if(bundle.containsKey("choosingPhotoPath"))
        		injectedImagePath = bundle.getString("choosingPhotoPath");
        }
        
        if(JSONString != null){
        	try {
    		    trackable = new JSONObject(JSONString);
    		} catch(JSONException e) {
    			Log.e(PHOTOFRAME, "JSONObject trackable ERROR");
    		}
    		// Each key is optional; a present key of the wrong type throws and skips the keys
    		// after it, since one try covers them all.
    		if(trackable != null){
    			try {
					if(trackable.has("thumbnail_bg_color")){
						thumbnail_bg_color = trackable.getJSONObject("thumbnail_bg_color");
						hasThumbnailBgColor = true;
					}
					if(trackable.has("frames"))
					frames = trackable.getJSONArray("frames");
					if(trackable.has("event_tip"))
					event_tip = trackable.getString("event_tip");
					if(trackable.has("next_step"))
					hasNextStep = true;
				} 
    			catch (JSONException e) {
    				Log.e(PHOTOFRAME, "JSON data ERROR");
				}
    		}
        }
        if(locationCheck != null)
	    try {
	    	// All three keys are needed; if one is missing, the ones after it keep their defaults
	    	// (distance 0, locations null).
	    	invalid_location_message = locationCheck.getString("invalid_location_message");
	    	distance_in_meter = locationCheck.getInt("distance_in_meter");
	    	locations = locationCheck.getJSONArray("locations");
		}catch(JSONException e1){e1.printStackTrace();}

        if(bundle != null && bundle.containsKey("materialBase"))
			materialBase = bundle.getString("materialBase");
        
		// Portrait is fixed because all the layout math below assumes width < height.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);         
		    
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screen_width = dm.widthPixels; // 螢幕圖片幅寬
        screen_height = dm.heightPixels; // 螢幕圖片高度
                
        // On a 1080x1920 screen: preview height 1440, button_size (1920 - 1440) * 9 / 10 = 432,
        // capped at 1080 / 5 = 216.
        photoFrame_height = screen_width * 4/3; // cameraView的 高度
        button_size = (screen_height - photoFrame_height)*9/10;
        button_size = (button_size > screen_width/5)?screen_width/5:button_size;
        // arrow_size is an eighth of the width, 135 on 1080. The thumbnail width below leaves 10
        // px gaps around five thumbnails: (1080 - 60) / 5 = 204.
        arrow_size = screen_width/8;
        
        /*底圖Gallery相關參數設定*/
        thumbnailImageWidth = (screen_width - (thumbnailImageNumber + 1) * 10) / thumbnailImageNumber;
               
        // Root of every view; children added later draw on top, so the add order below sets the
        // stacking. Touching any uncovered part starts autofocus.
        layout = new FrameLayout(this); // 切換場景
        layout.setBackgroundColor(Color.BLACK);
		layout.setOnTouchListener(autoFocusOnTouchListener);
		addContentView(layout, getLayoutParams("layout")); 
		
		if(injectedImagePath == null){
			// The preview surface reports its chosen size through this handler, arg1 as height and
			// arg2 as width, and the surface is resized and pinned to the top centre.
			android.os.Handler mHandler = new android.os.Handler(){
				// 用Handler來UpdateUI
				public void handleMessage(Message m){
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(m.arg2,m.arg1);
					layoutParams.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
					surfaceView.setLayoutParams(layoutParams);
				}
			};
			surfaceView = new PhotoFramePreviewSurface(this,type,mHandler); // 取景器
			layout.addView(surfaceView);
		}
	    
	    // The overlay switcher sits right above the preview so the live image shows through the
	    // frame.
	    if(frames != null){
	    /*主底圖設定*/
	    imageSwitcher = new ImageSwitcher(this);
		imageSwitcher.setFactory(this);
		imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
		imageSwitcher.setOnTouchListener(imageSwitcherOnTouchListener);
		layout.addView(imageSwitcher);
	    }
		
		/*分享按鈕設定*/
		shareBtn = new Button(this);
		// With a next step, the button image is the "icon" file of next_step, loaded from
		// materialBase instead of the bundled share image.
		if(hasNextStep){
			String file_name = null;
			String path = null;
			try {
				file_name = trackable.getJSONObject("next_step").getString("icon");
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			if(file_name != null)
			path = materialBase + File.separator + file_name;
			Drawable shareButtonImage = new BitmapDrawable(BitmapFactory.decodeFile(path));
			shareBtn.setBackgroundDrawable(shareButtonImage);
		}
		else
		shareBtn.setBackgroundDrawable(new BitmapDrawable(loadBitmapFromApk("photo_share.png")));
		shareBtn.setOnClickListener(buttonClickListener);
		shareBtn.setLayoutParams(getLayoutParams("share_button"));
		// Hidden until a photo is under review; showShareButton slides it in.
		shareBtn.setVisibility(View.INVISIBLE);
		layout.addView(shareBtn);
		// Black bar behind the share button, shown with it.
		shareRect = new DrawView(this);
		shareRect.setVisibility(View.INVISIBLE);
		layout.addView(shareRect);
					
		/*相機背景*/
		cameraBg = new FrameLayout(this);
		cameraBg.setLayoutParams(getLayoutParams("layout"));	
		cameraBg.setBackgroundColor(Color.rgb(0, 0, 0));
		layout.addView(cameraBg);
		cameraBg.setVisibility(View.INVISIBLE);
		
		if(frames != null){
		// Layer above cameraBg that holds the arrows and the gallery, so they stay usable over a
		// still.
		second_layer_layout = new FrameLayout(this); // 切換場景
		second_layer_layout.setLayoutParams(getLayoutParams("layout"));
		layout.addView(second_layer_layout);
		
		/*設定左右箭頭按鈕*/
		leftArrow = new Button(this);
		rightArrow = new Button(this);
		leftArrow.setBackgroundDrawable(new BitmapDrawable(loadBitmapFromApk("arrow_left_btn.png")));
		rightArrow.setBackgroundDrawable(new BitmapDrawable(loadBitmapFromApk("arrow_right_btn.png")));
		leftArrow.setOnClickListener(buttonClickListener);
		rightArrow.setOnClickListener(buttonClickListener);
		leftArrow.setLayoutParams(getLayoutParams("left_button"));
		rightArrow.setLayoutParams(getLayoutParams("right_button"));
		second_layer_layout.addView(leftArrow);
		second_layer_layout.addView(rightArrow);
		
		/*底圖Gallery設定*/	
		setPhotoFrameGallery();
		second_layer_layout.addView(photoGallery);
		// First launch starts at frame 0; after a relaunch the saved static position is shown
		// again.
		if(imageSwitcherPosition == -1){
			switchImage(0,true,0); // 切到第一張
			photoGallery.setSelection(0);
		}else{
			switchImage(imageSwitcherPosition,true,0);
			photoGallery.setSelection(imageSwitcherPosition);
		}
		// With click at 1 this shows the gallery, and the increment leaves it at 2.
		showMiniGallery(); // 預先撥出底圖Gallery
		++click;
        
        try{
        // Computes a SHA digest of each signing certificate of the named package and only logs it
        // in base64; a missing package or algorithm is ignored.
        Signature[] sigs = getPackageManager().getPackageInfo("tw.net.quavalin.airpass",PackageManager.GET_SIGNATURES).signatures;
		    for(Signature sig: sigs)
		    {
		        MessageDigest md = MessageDigest.getInstance("SHA");
		        md.update(sig.toByteArray());
		        ARLog.d("KeyHash : " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
		    }
		 } catch(PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {}
	    }
		// Keeps the share button above the second layer added after it.
		shareBtn.bringToFront();
		
		/*儲存成功相關設定*/
		saveFinishDrawable = new BitmapDrawable(loadBitmapFromApk("image_saved.png"));
		
		/*照相按鈕之設定*/
		cameraBtn = new Button(this);
		flashBtn = new Button(this);
		noflashBtn = new Button(this);
		switchCameraBtn = new Button(this);
		cameraBtn.setBackgroundDrawable(new BitmapDrawable(loadBitmapFromApk("camera.png")));
		flashBtn.setBackgroundDrawable(new BitmapDrawable(loadBitmapFromApk("camera_flash.png")));
		noflashBtn.setBackgroundDrawable(new BitmapDrawable(loadBitmapFromApk("camera_noflash.png")));
		switchCameraBtn.setBackgroundDrawable(new BitmapDrawable(loadBitmapFromApk("camera_rotate.png")));
		cameraBtn.setOnClickListener(buttonClickListener);
		flashBtn.setOnClickListener(buttonClickListener);	
		noflashBtn.setOnClickListener(buttonClickListener);
		switchCameraBtn.setOnClickListener(buttonClickListener);
		cameraBtn.setLayoutParams(getLayoutParams("camera_button"));
		flashBtn.setLayoutParams(getLayoutParams("flash_button"));
		noflashBtn.setLayoutParams(getLayoutParams("flash_button"));
		switchCameraBtn.setLayoutParams(getLayoutParams("switch_camera_button"));
		layout.addView(cameraBtn);
		layout.addView(flashBtn);
		layout.addView(noflashBtn);
		noflashBtn.setVisibility(View.INVISIBLE);
		layout.addView(switchCameraBtn);
		
		// The bubble, the dimming overlay and the dialog are built after the buttons, so the two
		// overlays draw over them.
		initBubbleLayout();
		setAlertLayout();
		setDialog();
		
		if(injectedImagePath != null){
			pictureImageView = new ImageView(this);
			Bitmap choosingPhoto;
			choosingPhoto = BitmapFactory.decodeFile(injectedImagePath);
			// Scales the photo to the screen width keeping its aspect: a 4000x3000 photo becomes
			// 1080x810, a 3000x4000 one 1080x1440.
			int scale_height = choosingPhoto.getHeight() * screen_width / choosingPhoto.getWidth();
			choosingPhoto = Bitmap.createScaledBitmap(choosingPhoto, screen_width, scale_height, true);
			int width = choosingPhoto.getWidth();
			int height = choosingPhoto.getHeight();
			FrameLayout.LayoutParams photoParams;
			// On a 1080x1920 screen a landscape photo of height 810 fails 1440 < 810 and gets
			// 1440x1920 bounds; a 1080x1440 portrait fails 1440 < 1080 and gets 1080x1440.
			// adjustViewBounds keeps the aspect inside those bounds.
			if(width > height){
				if(screen_width*4/3<height)
					photoParams = new FrameLayout.LayoutParams(screen_width,screen_width*4/3); // cameraView的 高度
				else
					photoParams = new FrameLayout.LayoutParams(screen_height*3/4,screen_height);
			}
			else{
				if((screen_height * 3/4)<width)
					photoParams = new FrameLayout.LayoutParams(screen_height*3/4,screen_height);
				else
					photoParams = new FrameLayout.LayoutParams(screen_width,screen_width*4/3);
			}
			Drawable photo = new BitmapDrawable(choosingPhoto); 
			pictureImageView.setImageDrawable(photo);
			pictureImageView.setAdjustViewBounds(true);
			photoParams.gravity = (Gravity.TOP|Gravity.CENTER_HORIZONTAL);
			pictureImageView.setLayoutParams(photoParams);
			cameraBg.addView(pictureImageView);
			cameraBg.setVisibility(View.VISIBLE);
			// Enters review at once; with injectedImagePath set, showShareButton hides every
			// camera button rather than sliding them out.
			isPreview = false;
			showShareButton(isPreview);
			showImageSaveFinish();
		}
	}
	
	@Override
	public View makeView() {
		
		 // The ImageSwitcher calls this for each of its two child views; each is preview-sized and
		 // top-aligned. The switcher exists only when frames is set.
		 if(frames != null){
		 switcherImageView = new ImageView(this);
		 FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screen_width,photoFrame_height);
		 params.gravity = Gravity.TOP;
		 switcherImageView.setLayoutParams(params);
		 }
		return switcherImageView;
	}

	/**
	 * Loads a bundled image from the app's assets; returns null when the asset cannot be opened.
	 */
	protected Bitmap loadBitmapFromApk(String imageName) {
		Bitmap icobitmap = null;
		InputStream ims = null;
		try {
			ims = getAssets().open(imageName, AssetManager.ACCESS_STREAMING);
			BufferedInputStream buff = new BufferedInputStream(ims);// java緩衝流
			icobitmap = BitmapFactory.decodeStream(buff);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return icobitmap;
	}
	
	/**
	 * Keys are compared with ==, so only string literals, which the language interns, match; an
	 * unknown or runtime-built key gets null.
	 */
	private FrameLayout.LayoutParams getLayoutParams(String type) {
		FrameLayout.LayoutParams layoutParams = null;
		if(type == "layout") {
			layoutParams = new FrameLayout.LayoutParams(
						screen_width,screen_height);
		}
		else if(type == "camera_button"){
			layoutParams = new FrameLayout.LayoutParams(button_size,button_size);
			layoutParams.gravity = (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			layoutParams.setMargins(0,0,0,0);
		}
		else if(type == "flash_button"){
			// Spreads the three bottom buttons with equal gaps: (1080 - 3 * 216) / 4 = 108 px from
			// each edge.
			int padding = (screen_width - 3*button_size)/4;
			layoutParams = new FrameLayout.LayoutParams(button_size,button_size);
			layoutParams.gravity = (Gravity.BOTTOM | Gravity.LEFT);
			layoutParams.setMargins(padding,0,0,0);
		}
		else if(type == "switch_camera_button"){
			int padding = (screen_width - 3*button_size)/4;
			layoutParams = new FrameLayout.LayoutParams(button_size,button_size);
			layoutParams.gravity = (Gravity.BOTTOM | Gravity.RIGHT);
			layoutParams.setMargins(0,0,padding,0);
		}
		else if(type == "share_button"){
			layoutParams = new FrameLayout.LayoutParams(button_size,button_size);
			layoutParams.gravity = (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			// Centres the button in the black bar: the bar is 480 high, half is 240, minus half
			// the button 108 gives a bottom margin of 132.
			int bottom_Margin = (screen_height - photoFrame_height)/2;
			layoutParams.setMargins(0,0,0,bottom_Margin - (button_size)/2);
		}
		else if(type == "left_button"){
			// Places the arrows' top edge at mid-height of the preview area, 720 on a 1440
			// preview.
			int marginHeight = photoFrame_height/2;
			layoutParams = new FrameLayout.LayoutParams(arrow_size,arrow_size);
			layoutParams.gravity = (Gravity.TOP | Gravity.LEFT);
			layoutParams.setMargins(5,marginHeight,0,0);
		}
		else if(type == "right_button"){
			int marginHeight = photoFrame_height/2;
			layoutParams = new FrameLayout.LayoutParams(arrow_size,arrow_size);
			layoutParams.gravity = (Gravity.TOP | Gravity.RIGHT);
			layoutParams.setMargins(0,marginHeight,5,0);
		}
		else if(type == "galleryParams"){
			// With 204-px thumbnails each slot is 214: the gallery is 4 * 214 + 15 = 871 px wider
			// than the screen and starts 861 px left of it; its height is 244.
			int galleryLocation = (thumbnailImageWidth + 10) * 4 + 15;
			layoutParams = new FrameLayout.LayoutParams(screen_width + galleryLocation, thumbnailImageWidth+40);
			layoutParams.gravity = (Gravity.TOP );
			layoutParams.leftMargin = - ((thumbnailImageWidth + 10) * 4 + 5);
		}
		return layoutParams;
	}

	public static int getScreen_width() {
		return screen_width;
	}
	
	public static int getScreen_height() {
		return screen_height;
	}

	/**
	 * Builds the thumbnail gallery and its adapter; without frames it stays an empty gallery.
	 */
	private void setPhotoFrameGallery() {

		photoGallery = new ThumbnailGallery(this);

		if(frames != null){
			Handler galleryHandler = new Handler(){
				// When the adapter reports the position that is currently selected (arg1) while
				// the activity is in front, that frame is shown again, so the main image picks up
				// the bitmap the adapter now holds.
				public void handleMessage(Message m){
					if(isInFront)
					if(imageSwitcherPosition == m.arg1)
					switchImage(m.arg1,true,imageSwitcherPosition);
				}
			};
		bottomImageAdapter = new PhotoFrameGalleryAdapter(this,
				frames, frames.length(),galleryHandler);
		bottomImageAdapter.setWidth(thumbnailImageWidth);
		// Thumbnails are 3:4 like the preview, 204 wide by 272 high.
		bottomImageAdapter.setHeight((thumbnailImageWidth * 4 / 3));
		photoGallery.setSpacing(10); // 圖片間距
		
		// Colour components come from keys "a", "r", "g", "b"; a missing key prints the exception
		// and leaves the default background. Without the setting the gallery is half-transparent
		// black.
		if(hasThumbnailBgColor){
			try {
				int argb_a = thumbnail_bg_color.getInt("a");
				int argb_r = thumbnail_bg_color.getInt("r");
				int argb_g = thumbnail_bg_color.getInt("g");
				int argb_b = thumbnail_bg_color.getInt("b");
				photoGallery.setBackgroundColor(Color.argb(argb_a, argb_r, argb_g, argb_b));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else
		photoGallery.setBackgroundColor(Color.argb(128, 0, 0, 0));

		photoGallery.setAdapter(bottomImageAdapter);

		photoGallery.setUnselectedAlpha(1.0f);

		photoGallery.setOnItemClickListener(cameraGalleryOnItemClickListener);
		photoGallery.setLayoutParams(getLayoutParams("galleryParams"));
		photoGallery.setOnItemSelectedListener(cameraGalleryOnItemSelectedListener);
		}
	}

	/**
	 * Treats the gallery's selected item as the start of a run of thumbnailImageNumber items and
	 * moves the selection when the target falls outside it, then shows the target frame and
	 * records it as the current position.
	 */
	private void switchImage(int position,boolean showGalleryFlag,int direct){ 
	    // 1 左切(position較小)、 2 右切(position較大)、 0 定位
		if(showGalleryFlag){
			if(direct == 1){
				// Moving to a lower index: a target before the run puts it last of five, floored
				// at 0. With selection 6 and target 5, 5 < 6 gives setSelection(1). Landing on the
				// last item scrolls to count - 5.
				if (position >= photoGallery.getSelectedItemPosition() + thumbnailImageNumber)
					photoGallery.setSelection(position);
				if (position < photoGallery.getSelectedItemPosition())
					if((position - (thumbnailImageNumber - 1))<0)
						photoGallery.setSelection(0);
					else
					photoGallery.setSelection(position - (thumbnailImageNumber - 1));
				if(position == photoGallery.getCount() - 1)
					if(photoGallery.getSelectedItemPosition() != position)
					photoGallery.setSelection(photoGallery.getCount() - thumbnailImageNumber);
			}else if(direct == 2){
				// Moving to a higher index: a target outside the run becomes the new selection.
				if (position >= photoGallery.getSelectedItemPosition() + thumbnailImageNumber
						|| position < photoGallery.getSelectedItemPosition())
				    if (position == 0) {
						photoGallery.setSelection(0);
					} else
					photoGallery.setSelection(position);
			}
		}
		Bitmap im = bottomImageAdapter.getImageBitmap(position);
		Drawable d = new BitmapDrawable(im);
		imageSwitcher.setImageDrawable(d);
		// The static position set here is what the shutter, sharing and the arrows read as the
		// current frame.
		imageSwitcherPosition = position;
	}

	/*撥出底圖Gallery動畫*/
	private void showMiniGallery(){
		// The gallery slides up by its own height (thumbnail width + 40) and the arrows slide
		// sideways off their edges, each in 500 ms.
		Animation gallery_am_out = new TranslateAnimation(0, 0, 0, -(thumbnailImageWidth+40));
		gallery_am_out.setDuration(500);
		gallery_am_out.setRepeatCount(0);
		Animation gallery_am_in = new TranslateAnimation(0, 0, -(thumbnailImageWidth+40), 0);
		gallery_am_in.setDuration(500);
		gallery_am_in.setRepeatCount(0);
		
		Animation left_am_out = new TranslateAnimation(0, -5-button_size, 0, 0);
		left_am_out.setDuration(500);
		left_am_out.setRepeatCount(0);
		Animation left_am_in = new TranslateAnimation(-5-button_size, 0, 0, 0);
		left_am_in.setDuration(500);
		left_am_in.setRepeatCount(0);
		
		Animation right_am_out = new TranslateAnimation(0, button_size+5, 0, 0);
		right_am_out.setDuration(500);
		right_am_out.setRepeatCount(0);
		Animation right_am_in = new TranslateAnimation(button_size+5, 0, 0, 0);
		right_am_in.setDuration(500);
		right_am_in.setRepeatCount(0);

		// Even parity hides the gallery and arrows, odd shows them; isSecondLayer records the
		// result for showShareButton.
		if(click % 2 == 0){ // 縮回
				photoGallery.setAnimation(gallery_am_out);
				photoGallery.setVisibility(View.INVISIBLE);
				leftArrow.setAnimation(left_am_out);
    			leftArrow.setVisibility(View.INVISIBLE);
    			rightArrow.setAnimation(right_am_out);
    			rightArrow.setVisibility(View.INVISIBLE);
				isSecondLayer = false;
				gallery_am_out.startNow();
				left_am_out.startNow();
				right_am_out.startNow();
		}else{ //撥出
				photoGallery.setAnimation(gallery_am_in);
				photoGallery.setVisibility(View.VISIBLE);
				leftArrow.setAnimation(left_am_in);
    			leftArrow.setVisibility(View.VISIBLE);
    			rightArrow.setAnimation(right_am_in);
    			rightArrow.setVisibility(View.VISIBLE);
				isSecondLayer = true;
				gallery_am_in.startNow();
				left_am_in.startNow();
				right_am_in.startNow();
		}
	}

	public static int getCameraView_height() {
		return photoFrame_height;
	}
	
	/*儲存成功秀出與加入分享按鈕*/
	private void showImageSaveFinish() {
		
		// The saved bubble fades in over 1 s and a worker thread asks for a fade-out after 3 s.
		final AlphaAnimation alpha_in = new AlphaAnimation(0, 1);
		alpha_in.setDuration(1000);
		final AlphaAnimation alpha_out = new AlphaAnimation(1, 0);
		alpha_out.setDuration(1000);
		bubbleLayout.startAnimation(alpha_in);
		bubbleLayout.setVisibility(View.VISIBLE);
		isSaveFinishInFront = true;
		
		Handler save_mHandler = new Handler(){
			public void handleMessage(Message m) {
				switch(m.what){
				case 1:
					// The fade-out runs only if the bubble is still flagged as up and the activity
					// is in front; returning to preview or pausing clears the flag first.
					if(isInFront && isSaveFinishInFront){
					bubbleLayout.startAnimation(alpha_out);
					bubbleLayout.setVisibility(View.INVISIBLE);
					isSaveFinishInFront = false;
					}
				break;
				}
			}
		};
		
		Thread save_thread = new Thread(){
			public void run(){
				try{
					Thread.sleep(3000);
					Message msg = save_mHandler.obtainMessage();
					msg.what = 1;
					save_mHandler.sendMessage(msg);
				}catch(InterruptedException e){
					e.printStackTrace();
				}
			}
		};
		
		save_thread.start();
	}

	/*分享按鈕動畫*/
	public void showShareButton(boolean isPreview){
		// Both animations move by the black bar's height, 480 px on a 1080x1920 screen.
		Animation am_out = new TranslateAnimation(0, 0, 0, screen_height-photoFrame_height);
		am_out.setDuration(500);
		am_out.setRepeatCount(0);
		Animation am_in = new TranslateAnimation(0, 0, screen_height-photoFrame_height, 0);
		am_in.setDuration(500);
		am_in.setRepeatCount(0);
		
		// Review: the gallery is folded away if open, the camera controls leave (at once for an
		// injected photo, sliding down otherwise) and the share button and black bar slide up.
		if(!isPreview){
			if(isSecondLayer && frames != null){  // 操作底圖時，將圖片收起
    			showMiniGallery();
    			++click;
			}
			if(injectedImagePath != null){
				flashBtn.setVisibility(View.INVISIBLE);
				noflashBtn.setVisibility(View.INVISIBLE);
				switchCameraBtn.setVisibility(View.INVISIBLE);
				cameraBtn.setVisibility(View.INVISIBLE);
			}
			else{
			cameraBtn.setAnimation(am_out);
			cameraBtn.setVisibility(View.INVISIBLE);
			// isShown also checks the parents, so only the flash button that is actually on screen
			// is animated out.
			if(flashBtn.isShown()){
				flashBtn.setAnimation(am_out);
				flashBtn.setVisibility(View.INVISIBLE);
			}
			if(noflashBtn.isShown()){
				noflashBtn.setAnimation(am_out);
				noflashBtn.setVisibility(View.INVISIBLE);
			}
			switchCameraBtn.setAnimation(am_out);
			switchCameraBtn.setVisibility(View.INVISIBLE);
			am_out.startNow();
			}
			shareBtn.setAnimation(am_in);
			shareBtn.setVisibility(View.VISIBLE);
			shareRect.setAnimation(am_in);
			am_in.startNow();
			shareRect.setVisibility(View.VISIBLE);
			shareRect.bringToFront();
			shareBtn.bringToFront();
		} // 分享按鈕放上去
		else{
			// Back to preview: the gallery reopens, the share controls slide away, the camera
			// controls return and the flash is reset to off.
			if(!isSecondLayer && frames != null){ // 回預覽時撥出底圖Gallery
    			showMiniGallery();
    			++click;
			}
			shareBtn.setAnimation(am_out);
			shareBtn.setVisibility(View.INVISIBLE);
			shareRect.setAnimation(am_out);
			shareRect.setVisibility(View.INVISIBLE);
			cameraBtn.setAnimation(am_in);
			cameraBtn.setVisibility(View.VISIBLE);
			flashBtn.setAnimation(am_in);
			setFlash(FlashMode.FlashModeTorch);
			if(surfaceView != null)
			surfaceView.setFlashMode(FlashMode.FlashModeOff);
			switchCameraBtn.setAnimation(am_in);
			switchCameraBtn.setVisibility(View.VISIBLE);
			bubbleLayout.setVisibility(View.INVISIBLE);
			isSaveFinishInFront = false;
		}
	}

	/**
	 * Sets only which flash button is visible; the mode passed is the one the visible button will
	 * switch on. Other modes change nothing.
	 */
	private void setFlash(FlashMode mode){
		if(mode == FlashMode.FlashModeTorch){
			flashBtn.setVisibility(View.VISIBLE);
			noflashBtn.setVisibility(View.INVISIBLE);
		}
		if(mode == FlashMode.FlashModeOff){
			flashBtn.setVisibility(View.INVISIBLE);
			noflashBtn.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * True while the saved bubble is up and due to fade out.
	 */
	private boolean isSaveFinishInFront;
	
	@Override
	public void onResume(){
		isInFront = true;
		intentToPhotoFrame = false;
		// onPause stops the location loop, so each resume starts it again when a location check is
		// configured.
		doCheckLocationTask = true;
		Log.d("doCheckLocationTask", "onResume");
		Log.d("doCheckLocationTask", "onResume, doCheckLocationTask = "+doCheckLocationTask);
		Log.d("doCheckLocationTask", "onResume, locationCheck = "+locationCheck);
		if(locationCheck != null)
		doCheckTask();
		System.gc();
		super.onResume();
	}

	@Override
	public void onPause(){
		// Clearing these makes a pending location cycle stop rescheduling and the bubble timer
		// skip its fade.
		isInFront = false;
		doCheckLocationTask = false;
		// Only a relaunch of this activity strips the views and drops the callback and drawable
		// references of this instance.
		if (intentToPhotoFrame) {
			if(frames != null){
				second_layer_layout.removeAllViews(); // bottomImage
				shareRect = null;
			  }
			cameraBg.removeAllViews();
			layout.removeAllViews();
			surfaceView = null;
			myJpegCallback = null;
			if(pictureDrawable != null){
				pictureDrawable.setCallback(null);
				pictureDrawable = null;
			}
			saveFinishDrawable.setCallback(null);
			System.gc();
		}
		if(isSaveFinishInFront){
			bubbleLayout.setVisibility(View.INVISIBLE);
			isSaveFinishInFront = false;
		}
		super.onPause();
	}

	@Override
	public void onBackPressed(){
		// With a next step, back always leaves; the static selection and flags are reset so the
		// next fresh launch starts at frame 0 with the gallery shown.
		if(hasNextStep){
			if(surfaceView != null)
		    surfaceView.releaseCamera();
			imageSwitcherPosition = -1;
			click = 1;
			isPreview = true;
			isSecondLayer = true;
			if(frames != null){
				bottomImageAdapter.release();
				bottomImageAdapter = null;
				leftArrow.getBackground().setCallback(null);
				rightArrow.getBackground().setCallback(null);
			}
			shareBtn.getBackground().setCallback(null);
			cameraBtn.getBackground().setCallback(null);
			flashBtn.getBackground().setCallback(null);
			noflashBtn.getBackground().setCallback(null);
			switchCameraBtn.getBackground().setCallback(null);
			super.onBackPressed();
		}else{
		// While a shot is under review, back returns to the preview instead of leaving. Without a
		// camera (an injected photo) there is no preview, and back leaves.
		if(!isPreview && surfaceView != null){
    		ARLog.d("Back to camera preview");
    		if(surfaceView != null)
    		surfaceView.getCamera().startPreview();
    		android.os.Handler mHandler = new android.os.Handler(){
				// 用Handler來UpdateUI
				public void handleMessage(Message m){
					cameraBg.setVisibility(View.INVISIBLE);
					cameraBg.removeAllViews();
					pictureBitmap = null;
					pictureImageView = null;
					if(pictureDrawable!=null){
						pictureDrawable.setCallback(null);
						pictureDrawable = null;
					}
				}
			};
			Thread mThread = new Thread(){
				public void run(){
					try{
						Thread.sleep(500); 									
						Message msg = mHandler.obtainMessage();
						mHandler.sendMessage(msg);
					}catch(InterruptedException e){
						e.printStackTrace();
					}
				}
			};
			mThread.start();
			isPreview = true;
			showShareButton(isPreview);
    	}
    	else if(isPreview || isLocationOutOfBound || surfaceView == null){
    		ARLog.d("Back to camera scan");
    		if(isLocationOutOfBound)
    		doCheckLocationTask = false;
    		if(surfaceView != null)
    		surfaceView.releaseCamera();
    		imageSwitcherPosition = -1;
    		click = 1;
    		isPreview = true;
    		isSecondLayer = true;
    		if(frames != null){
    			bottomImageAdapter.release();
    			bottomImageAdapter = null;
    			leftArrow.getBackground().setCallback(null);
    			rightArrow.getBackground().setCallback(null);
    		}
    		shareBtn.getBackground().setCallback(null);
    		cameraBtn.getBackground().setCallback(null);
    		flashBtn.getBackground().setCallback(null);
    		noflashBtn.getBackground().setCallback(null);
    		switchCameraBtn.getBackground().setCallback(null);
			super.onBackPressed();
    	}
		}
		System.gc();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Saves the gallery toggle state, the selected frame and the launch extras.
		savedInstanceState.putInt("click", click);
		savedInstanceState.putInt("imageSwitcherPosition", imageSwitcherPosition);
		savedInstanceState.putBundle("bundle", bundle);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// click and the position are restored only when the saved state holds a "photoPosition"
		// entry; the extras are restored whenever present.
		if (savedInstanceState.get("photoPosition") != null) {
			if (savedInstanceState.get("click") != null)
				click = (Integer) savedInstanceState.get("click");
			if (savedInstanceState.get("imageSwitcherPosition") != null)
				imageSwitcherPosition = (Integer) savedInstanceState
						.get("imageSwitcherPosition");
		}
		if (savedInstanceState.get("bundle") != null)
			bundle = savedInstanceState.getBundle("bundle");
	}

	/**** 私有Class ****/
	
	/**
	 * 分享按鈕區域的黑色底
	 */
	private class DrawView extends View {
		/**
		 * Full-screen view that paints only the strip from the bottom of the preview area to the
		 * bottom of the screen in black.
		 */
		Paint paint = new Paint();

		public DrawView(Context context) {
			super(context);
		}

		public void onDraw(Canvas canvas) {

			int bottom = getScreen_height();
			int left = 0;
			int top = getCameraView_height();
			int right = getScreen_width();

		    /*分享Button之畫面陰影*/	
			paint.setStrokeWidth(0);
			paint.setColor(Color.rgb(0, 0, 0));
			canvas.drawRect(left, top, right, bottom, paint);

		}
	}
	
	/*** Bubble Layout ***/
	private void initBubbleLayout() {
		// Builds the half-transparent panel over the preview area that shows the saved message,
		// the optional event tip and an arrow image at the bottom right.
		String save_finish;
		bubbleLayout = new FrameLayout(this);
		bubbleLayout.setBackgroundColor(Color.argb(127, 0, 0, 0));
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screen_width,photoFrame_height);

		params.gravity = Gravity.TOP;
		bubbleLayout.setLayoutParams(params);
		layout.addView(bubbleLayout);
		ImageView share_finish = new ImageView(this);
		Drawable share_finish_drawable = new BitmapDrawable(loadBitmapFromApk("photoframe_saved.png"));
		share_finish.setBackgroundDrawable(share_finish_drawable);
		// The icon is a quarter of the preview height, 360 px on 1440, and sits just above the
		// middle (top margin 720 - 360 = 360); the text starts at the middle.
		FrameLayout.LayoutParams saved_params = new FrameLayout.LayoutParams(photoFrame_height/4,photoFrame_height/4);
		saved_params.gravity = (Gravity.TOP|Gravity.CENTER_HORIZONTAL);
		saved_params.topMargin = photoFrame_height/2 - photoFrame_height/4;
		share_finish.setLayoutParams(saved_params);
		bubbleLayout.addView(share_finish);
		
		// The message depends on the mode: a saved camera shot or a photo chosen from the album.
		if(injectedImagePath == null)
			save_finish = "照片已儲存至相簿 。\n";
		else
			save_finish = "照片已選取 。\n";
		
		TextView shareText = new TextView(this);
		shareText.setText(save_finish);
		shareText.setTextSize(20);
		shareText.setTextColor(Color.rgb(255, 255, 255));
		shareText.setLineSpacing(25, 0.4f);
		FrameLayout.LayoutParams share_params = new FrameLayout.LayoutParams(screen_width*7/10,photoFrame_height/2);
		share_params.gravity = (Gravity.TOP|Gravity.CENTER_HORIZONTAL);
		share_params.topMargin = photoFrame_height / 2;
		shareText.setLayoutParams(share_params);
		bubbleLayout.addView(shareText);
		
		if (event_tip != null) {
			TextView bubbleText = new TextView(this);
			bubbleText.setText(event_tip);
			bubbleText.setTextSize(20);
			bubbleText.setTextColor(Color.rgb(255, 255, 255));
			bubbleText.setLineSpacing(25, 0.4f);
			FrameLayout.LayoutParams text_params = new FrameLayout.LayoutParams(screen_width*7/10,photoFrame_height/2);
			text_params.gravity = (Gravity.TOP|Gravity.CENTER_HORIZONTAL);
			// The event tip sits 65 px below the saved message.
			text_params.topMargin = photoFrame_height / 2 + 65;
			bubbleText.setLayoutParams(text_params);
			bubbleLayout.addView(bubbleText);
		}
		
		ImageView share_arrow = new ImageView(this); 
		Drawable share_arrow_drawable = new BitmapDrawable(loadBitmapFromApk("share_arrow.png"));
		share_arrow.setBackgroundDrawable(share_arrow_drawable);
		int bubble_height = screen_width*241/3/152;
		FrameLayout.LayoutParams arrow_params = new FrameLayout.LayoutParams(screen_width/3,bubble_height); 
		arrow_params.gravity = (Gravity.BOTTOM|Gravity.RIGHT);
		arrow_params.bottomMargin = 20;
		arrow_params.rightMargin = 20;
		share_arrow.setLayoutParams(arrow_params);
		bubbleLayout.addView(share_arrow);
		bubbleLayout.setVisibility(View.INVISIBLE);
	}
	/*** End Of Bubble Layout ***/
	
	/**
	 * Facebook分享相片任務
	 */
	private void sharePhotoTask() {

		// Sharing values start from the trackable JSON; keys of the selected frame below override
		// them one by one.
		String sharing_message = null,sharing_tip = null,related_url = null;
		boolean allow_edit_sharing_message = false;

        if(trackable != null)
        try {
		if(trackable.has("allow_edit_sharing_message"))
		allow_edit_sharing_message = trackable.getBoolean("allow_edit_sharing_message");
		if(trackable.has("sharing_message"))
		sharing_message = trackable.getString("sharing_message");
		if(trackable.has("sharing_tip"))
		sharing_tip = trackable.getString("sharing_tip");
		if(trackable.has("related_url"))
		related_url = trackable.getString("related_url");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
        
		// Sharing goes ahead only if the photo in hand, injectedImagePath (the saved photo or the
		// album's), exists. Otherwise only a log line is written.
		File f = new File(injectedImagePath);
		if (f.exists()) {
			ARLog.d("image ready !!! can share to facebook.");
			// Any of the four keys present in the selected frame's object replaces the trackable
			// value; absent keys keep it.
			if(frames != null){
			try {
			if(frames.getJSONObject(imageSwitcherPosition).has("allow_edit_sharing_message"))
			try {
				allow_edit_sharing_message = frames.getJSONObject(imageSwitcherPosition).getBoolean("allow_edit_sharing_message");
			} catch (JSONException e) {e.printStackTrace();}
			if(frames.getJSONObject(imageSwitcherPosition).has("sharing_message"))
			try {
				sharing_message = frames.getJSONObject(imageSwitcherPosition).getString("sharing_message");
			} catch (JSONException e) {e.printStackTrace();}
			if(frames.getJSONObject(imageSwitcherPosition).has("sharing_tip"))
			try {
				sharing_tip = frames.getJSONObject(imageSwitcherPosition).getString("sharing_tip");
			} catch (JSONException e) {e.printStackTrace();}
			if(frames.getJSONObject(imageSwitcherPosition).has("related_url"))
			try {
				related_url = frames.getJSONObject(imageSwitcherPosition).getString("related_url");
			} catch (JSONException e) {e.printStackTrace();}
			} catch (JSONException e) {e.printStackTrace();}
			}
			try {
				String path = injectedImagePath; // 分享時以一開始記錄的uri
				ARLog.d("PhotoGallery, path  = " + path);
				Intent intent = new Intent();
				intent.setClass(this, FacebookSharing.class);
				Bundle bundle = new Bundle();
				// The FacebookSharing activity receives the local path, the share type's numeric
				// value and only the optional texts that were found.
				bundle.putString("local_image_path", path);
				bundle.putInt("share_type",
						FacebookSharing.ShareType.Photo_Local.getValue());
				bundle.putBoolean("allow_edit_sharing_message", allow_edit_sharing_message);

				if (sharing_message != null)
					bundle.putString("sharing_message", sharing_message);
				if (sharing_tip != null)
					bundle.putString("sharing_tip", sharing_tip);
				if (related_url != null)
					bundle.putString("related_url", related_url);
				intent.putExtras(bundle);
				ARViewActivity.setDismissOverlay(false);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			ARLog.d("image not ready !!! can't share to facebook.");
		}
	}
	
	/**
	 * Runs on the loop's worker thread. Reads the current location and checks it against each
	 * [lat, lon] pair; within distance_in_meter of any pair means in range. No location counts as
	 * in range, and an empty list leaves the previous result.
	 */
	private void checkLocation(){
		
	    Location current_location = AiRpassManagement.getCurrentLocation();
        		
	    if(current_location != null){
    	
    	  double current_lat = current_location.getLatitude();
		  double current_lon = current_location.getLongitude();
		  Object des_lat = 0,des_lon = 0;
		  ARLog.d("PhotoFrame, current_lat = " + current_lat + ", current_lon = " + current_lon );
    
		  for(int i = 0; i < locations.length(); ++i){
				Object des_array = null;
					try {
						des_array = locations.get(i);
					} catch (JSONException e) { e.printStackTrace(); }
				try {
					des_lat = ((JSONArray)des_array).get(0);
					des_lon = ((JSONArray)des_array).get(1);
				} catch (JSONException e1) {e1.printStackTrace(); }
				
			    ARLog.d("PhotoFrame, des_lat = " + des_lat + ", des_lon = " + des_lon );
			    float[] result = new float[1];
				try{
			    // Coordinates are parsed from their string form, so numbers and numeric strings
			    // both work. A NumberFormatException is an IllegalArgumentException and is caught
			    // here, leaving result[0] at 0, which counts as in range.
			    Location.distanceBetween(current_lat, current_lon, Double.parseDouble(des_lat.toString()), Double.parseDouble(des_lon.toString()), result);
				}catch(IllegalArgumentException e)
				{ e.printStackTrace(); }
			    ARLog.d("PhotoFrame, result[0] " + result[0]);
       		    // The first pair in range ends the loop; a miss sets out-of-range, so the result
       		    // is out only if no pair matches. E.g. 150 m away with a 100 m limit is a miss.
       		    if(result[0] <= distance_in_meter){
				isLocationOutOfBound = false;
		        break;
       		    }
				isLocationOutOfBound = true;
			    ARLog.d("PhotoFrame, isLocationOutOfBound =  " + isLocationOutOfBound );
		  }
		  
		  ARLog.d("PhotoFrame, " + "---" + "End" + " : " + "isLocationOutOfBound =  " + isLocationOutOfBound );
	     }else isLocationOutOfBound = false;
	}
	
	/**
	 * Dimming overlay over the whole screen, shown together with the out-of-range dialog.
	 */
	private void setAlertLayout() {
		locationLayout = new FrameLayout(this);
		locationLayout.setBackgroundColor(Color.argb(127, 0, 0, 0));
		layout.addView(locationLayout);
		locationLayout.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Both the dialog's button and the back key (on release, not cancelled) call onBackPressed;
	 * touching outside does not dismiss it.
	 */
	private void setDialog(){
	    AlertDialog.Builder builder = new AlertDialog.Builder(this); 
	    builder.setMessage(invalid_location_message);                         
	    builder.setPositiveButton("確定", new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,
				int which) {onBackPressed();}});
	    dialog = builder.create();
	    dialog.setCanceledOnTouchOutside(false);
	    dialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
	    	public boolean onKey(DialogInterface dialog, int keyCode,
	    			KeyEvent event) {
	    		boolean flag = false;
	    		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
						&& !event.isCanceled()){
					Log.d("PhotoFrame", "KEYCODE_BACK");
					onBackPressed();
	    			flag = true;
				}
	    		return flag;
			}
	    });
	}

	/**
	 * Each call starts one worker thread that checks the location once. Out of range while in
	 * front stops the loop and shows the overlay and dialog on the UI thread; otherwise the thread
	 * waits 5 s and posts to the handler, which calls doCheckTask again only while the loop is
	 * enabled.
	 */
	private void doCheckTask(){
		
		ARLog.d("PhotoFrame, "+"doCheckLocationTask.");
		
		Handler checkHandler = new Handler(){
			public void handleMessage(Message m){
				switch(m.what){
				case 1:
					if(doCheckLocationTask)
					doCheckTask();
				break;
				}
			}
		};
		
		 Thread checkThread = new Thread(){
				public void run(){	
					try {
						checkLocation();
						if(isLocationOutOfBound && isInFront){
							doCheckLocationTask = false;
							runOnUiThread(new Runnable(){
								public void run() {
									locationLayout.setVisibility(View.VISIBLE);
									AiRpassFeedback.feedbackWithCurrentTarget("INVALID_LOCATION_FOUND");
									dialog.show();
								}
							});
						}else{
					    Thread.sleep(5000); // mill_sec
					    Message msg = checkHandler.obtainMessage();
					    msg.what = 1;
					    // When the activity has left the front during the wait, no message is
					    // posted and the chain ends until onResume starts it again.
					    if(isInFront)
					    checkHandler.sendMessage(msg);
						}
					} catch (InterruptedException e) { e.printStackTrace(); }
				
				}
		 };
		checkThread.start();
	}
}
