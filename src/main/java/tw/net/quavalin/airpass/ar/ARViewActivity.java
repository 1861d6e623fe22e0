/*
 * Runs the AR camera screen. It reads a material folder's target.json into DisplayTarget objects,
 * drives QCAR and native start-up through a chain of status values, and turns taps on recognised
 * targets into movie playback, overlay views or outside intents. onCreate parses the material and
 * calls updateApplicationStatus(APPSTATUS_INIT_APP). That call steps forward directly and through
 * InitQCARTask and LoadTrackerTask until APPSTATUS_INITED posts the GL view and the on-screen
 * buttons and starts the camera. At most one overlay view is tracked at a time, through
 * currentOverlay and overlayExists: the display methods set them, and the dismiss paths clear them
 * and usually re-enable detection on the renderer. mShutdownLock keeps background QCAR and tracker
 * loading from overlapping the native teardown in onDestroy.
 */
package tw.net.quavalin.airpass.ar;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.qualcomm.QCAR.QCAR;
import com.threed.jpct.TextureManager;
import com.threed.jpct.util.AAConfigChooser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.net.quavalin.gaea.feedback.client.FeedbackClient;
import tw.net.quavalin.gaea.feedback.pojo.FeedbackLog;

// The main activity for the AiRPass-ARView app.
// The AiRPass-ARView app displays 3D virtual objects augmenting the camera view.
@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
public class ARViewActivity extends BaseActivity {
	
	// Names of the native dynamic libraries to load:
	private static final String NATIVE_LIB_QCAR = "QCAR";
	private static final String NATIVE_LIB_JSONC = "json-c";
	
	// The airpass library:
	private static final String NATIVE_LIB_AIRPASS = "ARViewActivity";
	
	// Application status constants:
	private static final int APPSTATUS_UNINITED         = -1;
	/**
	 * The values follow start-up order. updateApplicationStatus moves INIT_APP, INIT_QCAR,
	 * INIT_TRACKER, INIT_APP_AR, LOAD_TRACKER, INITED and then CAMERA_RUNNING, after which onPause
	 * and onResume switch between CAMERA_STOPPED and CAMERA_RUNNING. UNINITED is only the starting
	 * value: passing it to updateApplicationStatus reaches the default branch and throws.
	 */
	private static final int APPSTATUS_INIT_APP         = 0;
	private static final int APPSTATUS_INIT_QCAR        = 1;
	private static final int APPSTATUS_INIT_TRACKER     = 2;
	private static final int APPSTATUS_INIT_APP_AR      = 3;
	private static final int APPSTATUS_LOAD_TRACKER     = 4;
	private static final int APPSTATUS_INITED           = 5;
	private static final int APPSTATUS_CAMERA_STOPPED   = 6;
	private static final int APPSTATUS_CAMERA_RUNNING   = 7;
	
	/**
	 * Static, so it is shared by every instance of this activity and survives the activity being
	 * recreated; it is reset to false only when the class is loaded.
	 */
	private static boolean firstView;
	
	static {
		// The libraries load once, when the class is initialised, in this order. loadLibrary logs
		// and returns false instead of throwing, so a library that failed to load only shows up
		// later, as an UnsatisfiedLinkError on the first call to one of its native methods.
		loadLibrary(NATIVE_LIB_QCAR);
		loadLibrary(NATIVE_LIB_JSONC);
		loadLibrary(NATIVE_LIB_AIRPASS);
		firstView = false;
	}
	
	/**
	 * Created in onCreate only when a material folder is known and parsed. onTouchEvent forwards
	 * every event to it, so it stays null if onCreate returned early.
	 */
	private GestureDetector mGestureDetector = null;
	private GestureDetector.SimpleOnGestureListener mSimpleListener = null;
	  
	// Our OpenGL view:
	private AiRpassGLView mGlView;
	
	// Our renderer:
	private ARViewRenderer mRenderer;
	
	// The textures we will use for rendering:
	private Vector<Texture> mTextures;
	private Texture playButtonTexture;
	private Texture reloadButtonTexture;
	private Texture whiteBackgroundTexture;

	private Activity mCurrentActivity = null;
	
	public AiRpostMode airpostMode = AiRpostMode.POST_RAW;
	
	/**
	 * Comes from the "airPost" intent extra and is read only outside CLOSESDK mode. When it is
	 * null, feedbackWithTag sends its logs without a message.
	 */
	private String postName;
	
	
	/**
	 * Becomes true only after onBackPressed has handed the back press to the superclass; it is
	 * read through isPaused.
	 */
	private boolean paused = false;
	
	//True if the app is about to close
	private boolean needToExit = false;
	
	// Movies being played
	// [0,1] indicates number of movies
	private VideoPlayerHelper[] mVideoPlayerHelper = null;
	
	// When configuration changes (due to rotation), this holds the current seek
	// position in the current movie
	private int[] mSeekPosition = null;
	
	// When configuration changes (due to rotation), this tells us if the movie
	// is being played.
	private boolean[] mWasPlaying = null;

	// Path of current movie
	private String[] mMovieName = null;

	// True when returning from full screen playback
	private boolean mReturningFromFullScreen = false;

	// Number of movies being played
	public static final int NUM_TARGETS = 2;
	/**
	 * Indices into mVideoPlayerHelper, mSeekPosition, mWasPlaying and mMovieName; each must stay
	 * below NUM_TARGETS.
	 */
	public static final int STONES = 0;
	public static final int CHIPS = 1;
	
	/**
	 * overlayExists and currentOverlay describe the single overlay view shown over the camera, but
	 * they are not always set together. displayRelatedList and displayBoard set overlayExists at
	 * once and set currentOverlay only when their posted UI runnable runs, so overlayExists can
	 * briefly be true while currentOverlay is still null.
	 */
	protected boolean overlayExists = false;
	protected View currentOverlay = null;

	/**
	 * Set by displayRelatedList while the current overlay is dismissing before a related list for
	 * another target is shown. While it is true, displayRelatedList neither adds a list nor starts
	 * another dismissal.
	 */
	protected boolean overlayTransitionLock = false;
	
	private View mStartupView = null;
	private ImageView mStartButton = null;
	/**
	 * Checked first in onDoubleTap: while it is true, every double tap is ignored.
	 */
	private boolean mStartScreenShowing = false;
	 
	/**
	 * Stamped in initApplication. The APPSTATUS_INITED step subtracts it from the current time to
	 * work out how long to delay adding the GL view.
	 */
	long mSplashScreenStartTime = 0;
	/**
	 * With a minimum of zero, the elapsed time is not smaller in normal running, so the GL view
	 * runnable is posted with no delay.
	 */
	private static final long MIN_SPLASH_SCREEN_TIME = 0;
	
	// Screen dimensions:
	private int mScreenWidth = 0;
	/**
	 * Filled by storeScreenDimensions during initApplication and on every configuration change,
	 * and passed to initApplicationNative.
	 */
	private int mScreenHeight = 0;
	
	/**
	 * Holds the pending runnable from APPSTATUS_INITED so that onDestroy can remove it if the
	 * activity closes before it runs.
	 */
	private Handler mSplashScreenHandler;
	private Runnable mSplashScreenRunnable;
	
	/**
	 * Targets keyed by trackable name from target.json. initializeTrackables rebuilds it,
	 * onDestroy clears it and sets it to null, and onResume rebuilds it when it finds null. The
	 * renderer is constructed with this map.
	 */
	private HashMap<String, DisplayTarget> displayTargets;
	
	
	
	
	/**
	 * The white loading screen added in onCreate. It is kept in front of the GL view until
	 * removeLoadingSplash detaches it and nulls all three fields.
	 */
	private FrameLayout loadingBackground;
	private ImageView loadingImage;
	private AnimationDrawable loadingAnimationDrawable;

	/**
	 * Returns the field itself, so callers see later changes. It is null before the material is
	 * parsed and after onDestroy.
	 */
	public HashMap<String, DisplayTarget> getDisplayTargets() {
		return displayTargets;
	}

	private ImageView mSplashScreenView;
	/**
	 * Kept so that onDestroy can cancel a start-up task that has not finished yet.
	 */
	private InitQCARTask mInitQCARTask;
	private LoadTrackerTask mLoadTrackerTask;
	/**
	 * Both start-up tasks hold this lock for all of their background work, and onDestroy holds it
	 * while it deinitialises native state. Teardown therefore waits for a running init or load
	 * step to finish instead of freeing state underneath it.
	 */
	private Object mShutdownLock = new Object();

	/**
	 * The GL version flag from getInitializationFlags. The same value goes to
	 * QCAR.setInitParameters and to mGlView.init.
	 */
	private int mQCARFlags = 0;
	/**
	 * Changed only inside updateApplicationStatus, which is synchronised. It is also read in
	 * onResume, in onPause and in the failure message of InitQCARTask.
	 */
	private int mAppStatus = APPSTATUS_UNINITED;
	private int mSplashScreenImageResource = 0;
	
	/**
	 * A one-shot request: when it is true, the next onResume turns target detection back on and
	 * clears the flag. It is set before launching another activity that should hand detection back
	 * when the user returns.
	 */
	protected boolean resumeDetectionOnResume = false;
	/**
	 * Set in onCreate from optional keys in target.json. The matching buttons are only built
	 * later, in the APPSTATUS_INITED runnable.
	 */
	private boolean hasExplanationImage = false;
	private boolean hasTrackableShortcut = false;
	private boolean hasWebLink = false;
	private InfoButton infoButton;
	private WebLink webLinkButton;
	private TrackableShortcut shortcutButton;
	/**
	 * The whole parsed target.json. It stays null until the JSON text parses, and onCreate returns
	 * early while it is null.
	 */
	private JSONObject materialInfo;
	/**
	 * Absolute path of the "pattern_name" value plus ".xml" inside the material folder;
	 * LoadTrackerTask hands this file to native loading.
	 */
	private String trackerPath;
	
	// Display targets' accessors:
	public ARViewRenderer getViewRenderer() {
		// Null until initApplicationAR creates the renderer, and null again after onDestroy.
		return mRenderer;
	}

	
	/**
	 * Set through setPreLaunchExplanationView. While the explanation is shown, onBackPressed
	 * cancels it and turns detection back on.
	 */
	private PrelaunchExplanation preLaunchExplanationView;
	
	// Switch the detection mode for button target 2d
	private static boolean dismissOverlay = true;
	/**
	 * Static, so it outlives a single activity instance. When it is true, displayButtonTarget2D
	 * and setDetectionMode keep the current overlay open while another activity is launched, and
	 * onResume does not re-enable detection. Every manual dismiss path resets it to false.
	 */
	private static boolean button_target_non_auto_dismiss = false;
	/**
	 * Non-null while a share button is on screen. showShareButton does nothing until
	 * hideShareButton sets it back to null.
	 */
	private ImageButton shareButton;
	/**
	 * Static setter, so any component can set the mode before the button target overlay is built.
	 * The overlay runnable reads the value only when it runs.
	 */
	public static void setButtonTargetNonAutoDismiss(boolean non_auto_dismiss) {
		button_target_non_auto_dismiss = non_auto_dismiss;
	}
	
	
	/**
	 * Loaded from assets in onCreate and recycled in onDestroy. loadBitmapFromApk returns null for
	 * an asset it cannot open or decode, and onDestroy checks each for null.
	 */
	private Bitmap cameraImage, disabledCameraImage;
	private Bitmap flashImage, noflashImage;

	/**
	 * Holds the last ButtonTarget2D that was created. The dismiss paths never reset it, so
	 * setDetectionMode and setButtonEnabled still find it after its view has been removed.
	 */
	private ButtonTarget2D buttonTarget2d;

	/**
	 * Matched in onActivityResult. CHOOSING_PHOTO_REQUEST_CODE expects a result whose data URI can
	 * be queried for an image path. FULLSCREEN_VIDEO_PLAYBACK_REQUEST_CODE expects movieName,
	 * currentSeekPosition and playing extras.
	 */
	public static final int CHOOSING_PHOTO_REQUEST_CODE = 1; // 相簿回傳位
	public static final int FULLSCREEN_VIDEO_PLAYBACK_REQUEST_CODE = 2;//全螢幕
	/**
	 * Folder holding target.json, the tracker XML and the media. Every overlay and launched module
	 * receives it so it can resolve files inside the material.
	 */
	private String materialBase;
	private String choosingPhotoPath;
	/**
	 * Scenario name used for every FeedbackClient call here. All logs of one camera session share
	 * a scenario until onDestroy calls nextScenario.
	 */
	public static final String ARVIEW = "ARVIEW";
	
	/**
	 * Sends a log carrying only the tag. When an airPost name came with the intent, the message is
	 * {"airPost":{"name":postName}}.
	 */
	private void feedbackWithTag(String tag) {
		FeedbackLog feedbackLog = new FeedbackLog();
		feedbackLog.setTag(tag);
		
		if (postName != null)
			feedbackLog.setMessage(generatePostMessage(postName).toString());
		
		FeedbackClient.getScenarioFeedbackClient(ARVIEW).feedback(feedbackLog);
	}
	
	/**
	 * Logs a user action on a target. attrNames and attrs are paired by index:
	 * generateTargetMessage walks attrNames and indexes attrs, so attrs must be at least as long
	 * as attrNames.
	 */
	private void feedbackWhenDoFurther(String tag, DisplayTarget target, String[] attrNames, String[] attrs) {
		FeedbackLog feedbackLog = new FeedbackLog();
		feedbackLog.setTag(tag);
		
		feedbackLog.setMessage(generateTargetMessage(target.getTargetName(), attrNames, attrs).toString());
		FeedbackClient.getScenarioFeedbackClient(ARVIEW).feedback(feedbackLog);
	}
	
	/**
	 * Builds {"trackable":{"targetName":..., attrNames[i]:attrs[i], ...}}. For example, names
	 * {"latitude","longitude"} with values {"25.0","121.5"} add those two keys beside targetName.
	 * org.json's put removes a key whose value is null, so null attributes are simply left out. A
	 * JSONException is printed, and the object is returned as far as it was built.
	 */
	private JSONObject generateTargetMessage(String targetName, String[] attrNames, String[] attrs) {
		JSONObject postMessage = new JSONObject();
		
		JSONObject trackable = new JSONObject();
		
		try {
			trackable.put("targetName", targetName);
			
			for (int x = 0; x < attrNames.length; ++x)
				trackable.put(attrNames[x], attrs[x]);
			
			postMessage.put("trackable", trackable);
		} catch (JSONException je) {
			je.printStackTrace();
		}
		
		return postMessage;
	}
	
	/**
	 * Single-URL form. Movie taps pass null as the URL, so their message holds only targetName.
	 */
	private void feedbackWhenDoFurther(String tag, DisplayTarget target, String url) {
		FeedbackLog feedbackLog = new FeedbackLog();
		feedbackLog.setTag(tag);
		feedbackLog.setMessage(generateTargetMessage(target.getTargetName(), new String[] {"url"}, new String[] {url}).toString());
		
		FeedbackClient.getScenarioFeedbackClient(ARVIEW).feedback(feedbackLog);
	}
	
	/**
	 * Wraps the post name as {"airPost":{"name":postName}}; on a JSONException the outer object is
	 * returned without the key.
	 */
	private JSONObject generatePostMessage(String postName) {
		JSONObject postMessage = new JSONObject();
		
		JSONObject airPostMessage =  new JSONObject();
		
		try {
			airPostMessage.put("name", postName);
			postMessage.put("airPost", airPostMessage);
		} catch (JSONException je) {
			je.printStackTrace();
		}
		
		return postMessage;
	}
	
	/**
	 * Reads the default display's current pixel size, which after a rotation matches the new
	 * orientation. The suppression covers the deprecated display accessors.
	 */
	@SuppressWarnings("deprecation")
	private void storeScreenDimensions()
	{
		// Query display dimensions:
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mScreenWidth = metrics.widthPixels;
		mScreenHeight = metrics.heightPixels;
	}

	/**
	 * Reads target.json from materialBase and parses it into materialInfo and one DisplayTarget
	 * per key of "trackables", then hands the raw text to native code. It returns false when the
	 * file cannot be read or the JSON fails. A failure after materialInfo has been assigned, such
	 * as a missing "trackables", leaves materialInfo set and the target map empty, so a caller
	 * that only tests materialInfo for null carries on.
	 */
	private boolean initializeTrackables() {
		File materialInfoFile = new File(materialBase, "target.json");
		
		BufferedReader bin = null;
		// Lines are joined without separators. JSON strings cannot span lines, so dropping the
		// newlines changes no value.
		StringBuffer jsonStrBuf = new StringBuffer();
		
		try {
			bin = new BufferedReader(new FileReader(materialInfoFile));
			String temp;
			
			while ((temp = bin.readLine()) != null) {
				jsonStrBuf.append(temp);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			ARLog.d("Open Material File failed due to ==> " + ioe.getMessage());
			return false;
		} finally {
			if (bin != null) {
				try {
					bin.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
					ARLog.d("[Ignore] Close Material reader stream failed due to ==> " + ioe.getMessage());
				}
			}
		}
		String jsonStr = jsonStrBuf.toString();
		try {
			materialInfo = new JSONObject(jsonStr);
			// The old map is emptied before it is replaced, so any holder of the old reference
			// sees it empty rather than stale.
			if (displayTargets != null) 
				displayTargets.clear();
			 
			displayTargets = new HashMap<String, DisplayTarget>();
			// allow_locations is optional. Every target gets the same object, or null when the key
			// is absent.
			JSONObject locationCheck = null;
			if (materialInfo.has("allow_locations"))
				locationCheck = materialInfo.getJSONObject("allow_locations");
				
			JSONObject trackables = materialInfo.getJSONObject("trackables");
			
			JSONArray tracNames =  trackables.names();
			
			for (int x = 0; x < tracNames.length(); ++x) {
				String name = tracNames.getString(x);
				
				JSONObject trackable = trackables.getJSONObject(name);
				DisplayTarget displayTarget = new DisplayTarget(name, trackable, materialBase, this);
				displayTarget.setLocationCheck(locationCheck);
				displayTargets.put(name, displayTarget);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ARLog.d("Parsing material JSON string failed due to ==> " + e.getMessage());
			return false;
		}
		try {
			// A missing pattern_name is only logged. The method still returns true, and
			// trackerPath keeps its previous value, which is null on the first load.
			trackerPath = new File(materialBase, materialInfo.getString("pattern_name") + ".xml" ).getAbsolutePath();
		} catch (JSONException e) {
			e.printStackTrace();
			ARLog.d("JSON attribute[pattern_name] not found due to ==> " + e.getMessage());
		}
		// Native code receives the same folder and the full JSON text; its boolean result is not
		// checked.
		initializeDisplayTargets(materialBase, jsonStr);
		
		return true;
	}
	public void displayMusicPlayer(DisplayTarget target) {
		displayMusicPlayer(target, null);
	}

	/**
	 * Clears the current overlay while keeping detection off, then adds a MusicPlayer at the size
	 * the player reports. A null target instead turns detection back on, undoing the
	 * setTargetDetection(false) that callers make before calling in.
	 */
	public void displayMusicPlayer(DisplayTarget target, JSONObject trackable) {
		dismissOverlay(false);
		
		if (target != null) {
			// Create the task to execute this logic on a different thread.
			if (trackable != null)
				new DisplayMusicPlayerTask(target, trackable).start();
			else
				new DisplayMusicPlayerTask(target).start();
		} else {
			mRenderer.setTargetDetection(true);
		}
	}
	
	/**
	 * The thread only posts to the UI thread. The removal queued by dismissOverlay is posted or
	 * run first, so it happens before the player is attached. View work must stay inside the
	 * posted runnable.
	 */
	private class DisplayMusicPlayerTask extends Thread {
		private JSONObject trackable;
		private DisplayTarget target;
		
		public DisplayMusicPlayerTask(DisplayTarget target) {
			this.target = target;
		}
		
		public DisplayMusicPlayerTask(DisplayTarget target, JSONObject trackable) {
			this.target = target;
			this.trackable = trackable;
		}

		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					ARLog.d("Adding music player view");
					final MusicPlayer musicPlayer;
					
					if (trackable != null)
						musicPlayer = new MusicPlayer(ARViewActivity.this, target, trackable);
					else
						musicPlayer = new MusicPlayer(ARViewActivity.this, target);
					
					// The player is added at its own pixel size rather than full screen.
					int actualWidth = musicPlayer.getActualWidth();
					int actualHeight = musicPlayer.getActualHeight();
					
					ARViewActivity.this.addContentView(musicPlayer, new LayoutParams(actualWidth, actualHeight));
					currentOverlay = musicPlayer;
					overlayExists = true;
				}
			});
		}
		
	}

	/**
	 * Adds a full-screen RelatedList when no overlay exists and no transition is running. If an
	 * overlay for a different target is showing, it sets overlayTransitionLock and dismisses that
	 * overlay, passing a RelatedListHandler built with the new target. An overlay for the same
	 * target is left as it is.
	 */
	public void displayRelatedList(DisplayTarget target) {
		if (target != null) {
			if (overlayExists == false && overlayTransitionLock == false) {
				// Set before posting, so a second call that arrives before the runnable runs takes
				// the other branch and does not add a second list.
				overlayExists = true;
				
				ARLog.d("INTER related list added");
				
				runOnUiThread(new Runnable() {
					public void run() {					
						RelatedList relatedList = new RelatedList(ARViewActivity.this, target);
						ARViewActivity.this.addContentView(relatedList, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
						currentOverlay = relatedList;
					}
				});
			} else {
				if (overlayTransitionLock == false && currentOverlay != null) {
					// Expects the current overlay to be an AROverlayFrameLayout; any other view
					// type makes this cast throw ClassCastException.
					AROverlayFrameLayout currentOverlay = (AROverlayFrameLayout) this.currentOverlay;
					DisplayTarget overlayTarget = currentOverlay.getOverlayTarget();
					
					if (target != overlayTarget) {
						overlayTransitionLock = true;
						ARLog.d("INTER transition lock is ON.");
						runOnUiThread(new Runnable() {
							public void run() {
								if (currentOverlay.isDismissing() == false) {
									ARLog.d("INTER RelatedList dismissing.");
									RelatedListHandler finishHandler = new  RelatedListHandler(ARViewActivity.this, target);
									currentOverlay.dismiss(finishHandler);
								}
							}
						});
					} else {
						ARLog.d("INTER Same target no need to dismiss.(" + target.getTargetName() + ")");
					}
				}
			}
		}
	}
	
	public void displayBoard(DisplayTarget target) {
		displayBoard(target, null, false, false);
	}
	
	/**
	 * Adds a Board when no overlay exists. Otherwise the current overlay is dismissed once, unless
	 * it belongs to the same target and forceDismiss is false. With addAfterDismiss the dismissal
	 * gets a BoardHandler carrying the new target and trackable; without it the dismissal is
	 * plain. For example, a BOARD button tap passes true for both flags, so even this target's own
	 * board is dismissed and rebuilt from the button JSON.
	 */
	public void displayBoard(DisplayTarget target, final JSONObject trackable, final boolean addAfterDismiss, final boolean forceDismiss) {
		if (target != null) {
			if (overlayExists == false) {
				overlayExists = true;
				
				runOnUiThread(new Runnable() {
					public void run() {
						Board boardList;
						
						if (trackable != null) {
							boardList = new Board(ARViewActivity.this, target, trackable);
						} else {
							boardList =  new Board(ARViewActivity.this, target);
						}
						ARViewActivity.this.addContentView(boardList, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
						currentOverlay = boardList;
						ARLog.d("INTER Board target added: " + target.getTargetName());
					}
				});
			} else {
				if (currentOverlay != null) {
					final AROverlayFrameLayout currentOverlay = (AROverlayFrameLayout) this.currentOverlay;
					DisplayTarget overlayTarget = currentOverlay.getOverlayTarget();
					
					if (target == overlayTarget && forceDismiss == false) {
						ARLog.d("Same target no need to dismiss");
					} else {
						// On the UI thread the dismissal runs immediately; from any other thread
						// it is posted. Both paths skip an overlay that is already dismissing or
						// dismissed, so two calls cannot dismiss it twice.
						if (Looper.getMainLooper().equals(Looper.myLooper())) {
							// on UI thread
							if (currentOverlay.isDismissing() == false && currentOverlay.isDismissed() == false) {
								ARLog.d("INTER Board dismissing.(on UI thread already)");
								if (addAfterDismiss) {
									BoardHandler finishHandler = new  BoardHandler(ARViewActivity.this, target, trackable);
									currentOverlay.dismiss(finishHandler);
								} else {
									currentOverlay.dismiss();
								}
							}
						} else {
							runOnUiThread(new Runnable() {
								public void run() {
									if (currentOverlay.isDismissing() == false && currentOverlay.isDismissed() == false) {
										ARLog.d("INTER Board dismissing.");
										if (addAfterDismiss) {
											ARLog.d("INTER Board dismissing with handler.");
											BoardHandler finishHandler = new  BoardHandler(ARViewActivity.this, target, trackable);
											currentOverlay.dismiss(finishHandler);
										} else {
											ARLog.d("INTER Board dismissing without handler: " + currentOverlay.getOverlayTarget().getTargetName());
											currentOverlay.dismiss();
										}
									}
								}
							});
						}
							
					}
				}
			}
		}
	}
	
	public void displayPhotoGallery(DisplayTarget target) {
		displayPhotoGallery(target, null);
	}

	/**
	 * Clears the current overlay while keeping detection off, then adds a full-screen
	 * PhotoGallery. interruptBackgroundMusic becomes false, so onPause leaves the music and the
	 * current target running while the gallery is up.
	 */
	public void displayPhotoGallery(final DisplayTarget target,final JSONObject trackable) {
		//開啟P.Gallery之前，先將自己手動關閉照片
		dismissOverlay(false);
		Log.d("gallery", "Adding photo gallery view");
		
		if (target != null) {
			
			runOnUiThread(new Runnable() {
				public void run() {
					ARLog.d("Adding photo gallery view");
					 
					PhotoGallery photoGallery;
					if (trackable != null) 
						photoGallery = new PhotoGallery(ARViewActivity.this, target, trackable, materialBase);
					else
						photoGallery = new PhotoGallery(ARViewActivity.this, target, materialBase);
					
					ARViewActivity.this.addContentView(photoGallery, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
					currentOverlay = photoGallery;
					overlayExists = true;
					interruptBackgroundMusic = false;
				}
			});
		} else {
			mRenderer.setTargetDetection(true);
		}
	}
	/**
	 * The last CalendarModule created. onBackPressed sends back presses to it while its layout is
	 * non-null.
	 */
	private CalendarModule calendar = null;
	/**
	 * When it is true, onPause stops the AR music and the renderer's current target. Overlays that
	 * host their own media set it to false, and every dismiss path sets it back to true.
	 */
	protected boolean interruptBackgroundMusic = true;
	
	/**
	 * Filled by showShareButton from the target's "sharing" object and read when the share button
	 * is clicked; hideShareButton resets all of them.
	 */
	private String sharing_url;
	private String sharing_photo;
	private String sharing_thumbnail_url;
	public void displayCalendar(DisplayTarget target) {
		displayCalendar(target, null);
	}

	/**
	 * Works like displayPhotoGallery, and also stores the module in calendar so that back presses
	 * can reach it.
	 */
	public void displayCalendar(final DisplayTarget target,final JSONObject trackable) {
		//開啟calendar之前，先將自己手動關閉照片
		dismissOverlay(false);
		Log.d("calendar", "Adding calendar view");
		
		if (target != null) {
			
			runOnUiThread(new Runnable() {
				public void run() {
					ARLog.d("Adding calendar view");
					if (trackable != null)
						calendar = new CalendarModule(ARViewActivity.this, target, trackable, materialBase);
					else
						calendar = new CalendarModule(ARViewActivity.this, target, materialBase);
					
					ARViewActivity.this.addContentView(calendar, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
					currentOverlay = calendar;
					overlayExists = true;
					interruptBackgroundMusic = false;
				}
			});
		} else {
			mRenderer.setTargetDetection(true);
		}
	}
	
	public void displayQuestionaire(DisplayTarget target) {
		displayQuestionaire(target, null);
	}

	/**
	 * Launches QuestionnaireActivity with the button JSON when one is given, otherwise with the
	 * target's own trackable, plus the material folder. setDetectionMode then decides whether the
	 * current overlay stays and whether detection resumes when the user returns.
	 */
	public void displayQuestionaire(final DisplayTarget target, final JSONObject trackable) {
		if (target != null) {

			runOnUiThread(new Runnable() {
				public void run() {
					Intent intent = new Intent();
					intent.setClass(ARViewActivity.this,
							QuestionnaireActivity.class);
					JSONObject module;
					if (trackable != null)
						module = trackable;
					else
						module = target.getTrackable();
				
					intent.putExtra("module", module.toString());
					intent.putExtra("materialBase", materialBase);
					startActivity(intent);
					overridePendingTransition(android.R.anim.slide_in_left,
							android.R.anim.slide_out_right);
					// Runs after startActivity, so any overlay is torn down while the
					// questionnaire is starting. onResume re-enables detection if setDetectionMode
					// requested it.
					setDetectionMode();
				}
			});
		} else {
			mRenderer.setTargetDetection(true);
		}
	}
	
	public void displayQuestionIntro(DisplayTarget target) {
		displayQuestionIntro(target, null);
	}

	/**
	 * Reads "url" and the optional "question_target" from the button JSON, or from the target's
	 * trackable, looks up the named target and launches QuestionIntro with both trackables. A
	 * missing or unknown question_target turns detection back on and launches nothing. A missing
	 * "url" throws before question_target is read, so it ends in that same no-launch branch.
	 */
	public void displayQuestionIntro(final DisplayTarget target, final JSONObject trackable) {
		if (target != null) {

			runOnUiThread(new Runnable() {
				public void run() {
					String url = null;
					String question_target = null;
					
					if (trackable == null) {
						try {
							url = target.getTrackable().getString("url");
							if (target.getTrackable().has("question_target"))
								question_target = target.getTrackable().getString("question_target");
						} catch (JSONException e) {
							e.printStackTrace();
						} 
					} else {
						try {
							url = trackable.getString("url");
							if (trackable.has("question_target"))
								question_target = trackable.getString("question_target");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					// HashMap accepts a null key, so a null question_target just finds no target.
					DisplayTarget questionTarget = displayTargets.get(question_target);
					if (questionTarget == null) {
						mRenderer.setTargetDetection(true);
						return;
					}
					JSONObject questionTrackable = questionTarget.getTrackable();
					 
					try {
						Intent questionIntroIntent = new Intent(ARViewActivity.this, QuestionIntro.class);
						questionIntroIntent.putExtra("shouldPlayImmediately", true);
						questionIntroIntent.putExtra("currentSeekPosition", 0);
						questionIntroIntent.putExtra("movieName", url);
						questionIntroIntent.putExtra("materialBase", materialBase);
						// The intro always receives the target's own trackable, even when url came
						// from the button JSON.
						questionIntroIntent.putExtra("trackable", target.getTrackable().toString());
						questionIntroIntent.putExtra("questionTrackable", questionTrackable.toString());
						startActivity(questionIntroIntent);
						setDetectionMode();
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			mRenderer.setTargetDetection(true);
		}
	}
	
	public void displayPhotoFrame(DisplayTarget target) {
		displayPhotoFrame(target, null);
	}

	/**
	 * Starts PhotoFrame with the module JSON and the material folder, then applies
	 * setDetectionMode as the questionnaire does.
	 */
	public void displayPhotoFrame(final DisplayTarget target, final JSONObject trackable) {
		if (target != null) {

			runOnUiThread(new Runnable() {
				public void run() {
					Intent intent = new Intent();
					intent.setClass(ARViewActivity.this,
							PhotoFrame.class);
					JSONObject module;
					if (trackable != null)
						module = trackable;
					else
						module = target.getTrackable();
				
					intent.putExtra("json", module.toString());
					intent.putExtra("materialBase", materialBase);
					
					// Present only when target.json had allow_locations; PhotoFrame gets it as a
					// JSON string.
					JSONObject locationCheck = target.getLocationCheck();
					if (locationCheck != null) {
						intent.putExtra("locationCheck", locationCheck.toString());
					}
					
					startActivity(intent);
					setDetectionMode();
				}
			});
		} else {
			mRenderer.setTargetDetection(true);
		}
	}
	
	
	public void displayButtonTarget2D(DisplayTarget target) {
		displayButtonTarget2D(target, null);
	}
	
	/**
	 * Replaces the current overlay with a full-screen ButtonTarget2D, which also receives the
	 * whole material JSON. The static button_target_non_auto_dismiss flag, read when the runnable
	 * runs, decides two things: whether the next dismissOverlay request is ignored, and whether
	 * onResume re-enables detection.
	 */
	public void displayButtonTarget2D(final DisplayTarget target, final JSONObject trackable) {
		dismissOverlay(false);
		Log.d("gallery", "Adding button target 2D view");
		
		if (target != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					ARLog.d("Adding button target 2D view");
					if (trackable != null)
						buttonTarget2d = new ButtonTarget2D(ARViewActivity.this, target, trackable, materialBase, materialInfo);
					else
						buttonTarget2d = new ButtonTarget2D(ARViewActivity.this, target, materialBase, materialInfo);
					
					
					ARViewActivity.this.addContentView(buttonTarget2d, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
					currentOverlay = buttonTarget2d;
					overlayExists = true;
					interruptBackgroundMusic = false;
		            // Non-auto-dismiss mode blocks the next dismissOverlay and leaves detection
		            // off. The default allows dismissal and asks onResume to restore detection.
		            if(button_target_non_auto_dismiss){
		            	Log.d("hihi", "setDetectionMode false");
		        		setDismissOverlay(false);
		        		resumeDetectionOnResume = false;
		        	}else{
		        		setDismissOverlay(true);
		        		resumeDetectionOnResume = true;
		        	}
				}
			});
		} else {
			mRenderer.setTargetDetection(true);
		}
	}
	
	/**
	 * Removes the current overlay directly, without checking the static dismissOverlay flag, and
	 * ends non-auto-dismiss mode. Detection is not switched back on here. It calls getParent on
	 * currentOverlay, so it must run on the UI thread while an overlay is attached.
	 */
	public void dismissButtonTarget2dOverlay() {
		interruptBackgroundMusic = true;

		if (mRenderer != null) {
			mRenderer.stopCurrentTarget();
		}
		
		if (currentOverlay instanceof AROverlayFrameLayout) {
			((AROverlayFrameLayout) currentOverlay).release();
		}
		
		ViewGroup vg = (ViewGroup)(currentOverlay.getParent());
		vg.removeView(currentOverlay);	
		currentOverlay = null;
		overlayExists = false;
		button_target_non_auto_dismiss = false;
	}
	
	/**
	 * Only ViewType.WebView does anything. When the target's trackable has "switch_url", the
	 * runnable logs USER_AUTO_SWITCH_TO_WEBVIEW, opens the URL through ACTION_VIEW, and asks
	 * onResume to re-enable detection. The worker thread only posts to the UI thread.
	 */
	public void switchView(final DisplayTarget target, final ViewType viewType) {
		SwitchViewTask task;
		task = new SwitchViewTask(target, viewType);
		task.start();
	}
	
	private class SwitchViewTask extends Thread {
		private DisplayTarget target;
		private ViewType viewType;
		
		public SwitchViewTask(DisplayTarget target, ViewType viewType) {
			this.target = target;
			this.viewType = viewType;
		}
		
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					if (viewType == ViewType.WebView) {
						ARLog.d("Switch web view");
						JSONObject trackable = target.getTrackable();
				
						if (trackable.has("switch_url")) {
							try {
								String url = trackable.getString("switch_url");
								
								FeedbackLog log = new FeedbackLog();
								log.setTag("USER_AUTO_SWITCH_TO_WEBVIEW");
								JSONObject message = new JSONObject();
								message.put("switch_url", url);
								log.setMessage(message.toString());
								
								FeedbackClient.getScenarioFeedbackClient(ARVIEW).feedback(log);
								
								Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								startActivity(web);
								resumeDetectionOnResume = true; 
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			});
		}
	}

	/**
	 * The loading animation is started again on every focus change, by which time the window is
	 * attached.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		
		if (loadingAnimationDrawable != null) {
			loadingAnimationDrawable.start();
		}
		
		// Set by InitQCARTask after a failed initialisation. The next focus change schedules a
		// process exit with status 1 one second later, on this thread's Handler.
		if (needToExit) {
			Handler handler = new Handler();
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					ARLog.d("System exit with error return code.");
					System.exit(1);
				}
			};
			handler.postDelayed(runnable, 1000);
		}
	}
	
	
	/**
	 * Decrypts a URL-safe Base64 AES ciphertext holding "name:secret". The key is the SHA-1 digest
	 * of a fixed UTF-8 string. Cipher.getInstance("AES") uses the provider's default mode and
	 * padding, so the encrypting side must match them. Any decoding, key or padding failure
	 * propagates to the caller.
	 */
	private String[] decryptData(final String credential) throws Exception {
		byte[] key = "YOUR_CREDENTIAL_KEY".getBytes("UTF-8");
		
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		key = sha.digest(key);
		// SHA-1 yields 20 bytes; copyOf keeps the first 16, giving a 128-bit AES key.
		key = Arrays.copyOf(key, 16);
		SecretKeySpec spec = new SecretKeySpec(key, "AES");
		
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, spec);
		
		String data = new String(cipher.doFinal(Base64.decode(credential, Base64.URL_SAFE)));
		
		String[] split = null;
		
		// matches needs the whole text to be non-space runs around a colon; anything else returns
		// null. \S also matches a colon, so "a:b:c" passes and splits into three parts, which
		// onCreate then rejects because it needs exactly two. "a:b" gives {"a","b"}.
		if (data.matches("\\S+:\\S+")) {
			split = data.split(":");
		}
		
		return split;
	}
 
	public void setPreLaunchExplanationView(final PrelaunchExplanation v) {
		preLaunchExplanationView = v;
	}
	
	/**
	 * Picks the material folder: AiRpassManagement's post directory in CLOSESDK mode, otherwise
	 * the "airmaterial" extra. It parses the folder, applies optional target.json features, builds
	 * the loading screen and starts the status chain. With no folder, or no parsed materialInfo,
	 * it returns before the gesture detector, textures or players exist, so mGestureDetector stays
	 * null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		ARLog.d("ARViewActivity::onCreate(new)");
		super.onCreate(savedInstanceState);
		// Registered before anything else, so AiRpassManagement refers to this instance while
		// setup runs.
		AiRpassManagement.setCurrentARViewActivity(this);
		
		String materialBase;
		
		// Only the non-CLOSESDK branch reads the intent, so postName stays null in CLOSESDK mode.
		if (AiRpassManagement.AIRPASS_MODE == AiRpassManagement.AiRpassMode.CLOSESDK) {
			materialBase = AiRpassManagement.getPostDiretory();
		} else {
			materialBase = getIntent().getStringExtra("airmaterial");
			
			if (getIntent().hasExtra("airPost")) {
				postName = getIntent().getStringExtra("airPost");
			}
		}
		
		this.sayHello("AiRpass 用中文說 Hello, 好嗎?");
		
		if (materialBase != null) {
			this.materialBase = materialBase;
			
			// The boolean result is not used. The null check below catches an unreadable file or
			// invalid JSON text, but not a missing "trackables" key.
			initializeTrackables();
			
			if (materialInfo == null) {
				ARLog.d("Material info is showhow NULL, need to find out why!");
				return;
			}
			
			ARLog.d("Location: location check!");
			if (materialInfo.has("allow_locations")) {
				ARLog.d("Location: turn on accurate location monitoring.");
				AiRpassManagement.startAccurateLocationMonitoring();
			}
			
			// The credential reaches native code only when it decrypts into exactly two parts. Any
			// decryption or format error is printed, and no cloud credential is set.
			if (materialInfo.has("cloud_credential")) {
				
				try {
					String[] keys = decryptData(materialInfo.getString("cloud_credential"));
					if (keys != null && keys.length == 2) {
						setCloudCredential(keys[0], keys[1]);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// density is the display's scale against the 160 dpi baseline, for example 2.0 on an
			// xhdpi screen; native code receives it as is.
			float dpiScaleIndicator = this.getApplicationContext().getResources().getDisplayMetrics().density;
			ARLog.d("Device DPI: " + dpiScaleIndicator);
			setDeviceDPIScaleFactor(dpiScaleIndicator);
			
			// Feedback when the user opens the camera
			feedbackWithTag("USER_OPEN_CAMERA");
			
			loadingBackground = new FrameLayout(this);
			loadingBackground.setBackgroundColor(Color.WHITE);
			loadingAnimationDrawable = AiRpassManagement.getLoadingAnimationDrawable();
			loadingImage = new ImageView(this);
			loadingImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			
			loadingImage.setBackgroundDrawable(loadingAnimationDrawable);
			DisplayMetrics dm = getResources().getDisplayMetrics();
			int widthPixels = dm.widthPixels;
			int height = dm.heightPixels;
			// The loading image is one eighth of the screen height and 1.2074 times as wide. On a
			// 1280 px tall screen that is 160 px high and (int)(160 * 1.2074) = 193 px wide.
			int loadingSize = height / 8;
			int loadingWidth = (int) (loadingSize * 1.2074);
			FrameLayout.LayoutParams loadingLayoutParams = new FrameLayout.LayoutParams(loadingWidth, loadingSize);
			loadingLayoutParams.gravity = Gravity.CENTER;
			loadingBackground.addView(loadingImage, loadingLayoutParams);
			loadingAnimationDrawable = (AnimationDrawable) loadingImage.getBackground();
			
			// Added on top of the existing content. The GL view added later would cover it, so the
			// INITED runnable brings it back to the front.
			addContentView(loadingBackground, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			
			flashImage = loadBitmapFromApk("camera_flash.png");
			noflashImage = loadBitmapFromApk("camera_noflash.png");
			cameraImage = loadBitmapFromApk("camera.png");
			disabledCameraImage = loadBitmapFromApk("camera_disabled.png");
			
			if (materialInfo.has("explanation_image")) {
				hasExplanationImage = true;
			}
			
			if (materialInfo.has("trackable_shortcut")) {
				hasTrackableShortcut = true;
			}
			
			if (materialInfo.has("weblink")) {
				hasWebLink = true;
			}
			
			// Load order fixes each texture's index for getTexture(i): play is 0, busy 1, error 2,
			// transparent_white 3, reload 4 and loading 5.
			mTextures = new Vector<Texture>();
			loadTextures();
			
			// Store the flags needed to initialize QCAR:
			mQCARFlags = getInitializationFlags();
			
			// Starts the status chain. INIT_APP runs synchronously and moves straight to
			// INIT_QCAR, which starts InitQCARTask and returns.
			updateApplicationStatus(APPSTATUS_INIT_APP);
			
			// Create Gesture Detectors
			mSimpleListener = new GestureDetector.SimpleOnGestureListener();
		    mGestureDetector = new GestureDetector(getApplicationContext(), mSimpleListener);
			
		  
			// The two fixed player slots are used only by pauseAll(int) and by the full-screen
			// result in onActivityResult. Target movies play through each DisplayTarget's own
			// VideoPlayerHelper.
			mVideoPlayerHelper = new VideoPlayerHelper[NUM_TARGETS];
			mSeekPosition = new int[NUM_TARGETS];
			mWasPlaying = new boolean[NUM_TARGETS];
			mMovieName = new String[NUM_TARGETS];
			
			// Create the video player helper that handles the movie playback
			for (int i = 0; i < NUM_TARGETS; i++) {
				mVideoPlayerHelper[i] = new VideoPlayerHelper();
				mVideoPlayerHelper[i].init();
				mVideoPlayerHelper[i].setActivity(this);
			}
			
			// Set the movie names
			mMovieName[STONES] = "VuforiaSizzleReel_1.m4v";
			// onActivityResult compares a returned movieName with these names to restore that
			// slot's seek position and play state.
			mMovieName[CHIPS] = "VuforiaSizzleReel_2.m4v";
			
			mCurrentActivity = this;
			
			// Set the double tap listener
			mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
	
				@Override
				public boolean onDoubleTap(MotionEvent e) {
					
					// Returning false leaves the double tap unconsumed while the start screen is
					// showing.
					if (mStartScreenShowing) {
						return false;
					}
					
					//Check if user is not choosing target
					if (mRenderer == null || mRenderer.isTargetLocked() == false) {
						// No target locked: play the double tapped movie target in full screen
						Collection<DisplayTarget> targets = displayTargets.values();
						Iterator<DisplayTarget> iter = targets.iterator();
						
						while (iter.hasNext()) {
							DisplayTarget target;
							target = iter.next();
							
							// Native code decides whether the screen point lies inside the target.
							// Only the first target hit is handled, because the loop breaks
							// whether or not that target is a movie.
							if (isTapOnScreenInsideTarget(target.getTargetName(), e.getX(), e.getY())) {
								DisplayTargetType type = target.getTargetType();
								
								if ((type == DisplayTargetType.LOCAL_MOVIE
										|| type == DisplayTargetType.MOVIE_STREAMING
										|| type == DisplayTargetType.MOVIE_PLAYLIST
										|| type == DisplayTargetType.HTTP_MOVIE_STREAMING)) {
									// Every other movie target is paused first, then this one
									// plays full screen. The -1 is the same value that single-tap
									// handling stores into seekPosition after using it.
									if (target.getVideoPlayerHelper().isPlayableFullscreen()) {
										pauseAll(target.getTargetName());
										target.getVideoPlayerHelper().play(true, -1);
									}
								}
								break;
							}
						}
					} else {
						DisplayMetrics metrics = ARViewActivity.this.getApplicationContext().getResources().getDisplayMetrics();
						int height = metrics.heightPixels;
						
						// While a target is locked, only taps in the middle three fifths of the
						// screen height count. On a 1280 px tall screen, bottom is 256 and up is
						// 1024, so a tap at y = 300 is handled and one at y = 1100 is not.
						int bottom = height / 5;
						int up = height - height / 5;
						
						// Double taps near the top and bottom edges are filtered out
						if (e.getY() >= bottom && e.getY() <= up) {
							DisplayTarget target = mRenderer.getCurrentDetectedTarget();
							if (target != null) {
								DisplayTargetType type = target.getTargetType();
								
								if ((type == DisplayTargetType.LOCAL_MOVIE
										|| type == DisplayTargetType.MOVIE_STREAMING
										|| type == DisplayTargetType.MOVIE_PLAYLIST
										|| type == DisplayTargetType.HTTP_MOVIE_STREAMING)) {
									if (target.getVideoPlayerHelper().isPlayableFullscreen()) {
										pauseAll(target.getTargetName());
										target.getVideoPlayerHelper().play(true, -1);
									}
								}
								
								// The lock is released for any detected target in that band, movie
								// or not.
								mRenderer.unlockTarget();
							}
						}
					}
					
					// The double tap is reported as consumed even when it fell outside the band or
					// hit nothing.
					return true;
				}
	
				@Override
				public boolean onDoubleTapEvent(MotionEvent e) {
					return false;
				}
	
				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					
					ARLog.d("Single tapped!!");
					
					// Records whether any target was hit. A tap that hits no target refocuses the
					// camera instead.
					boolean tapOnTarget = false;
					Collection<DisplayTarget> targets = displayTargets.values();
					Iterator<DisplayTarget> iter = targets.iterator();
					
					while (iter.hasNext()) {
						DisplayTarget target;
						
						target = iter.next();
						
						if (isTapOnScreenInsideTarget(target.getTargetName(), e.getX(), e.getY())) {
							tapOnTarget = true;
							ARLog.d("Target: " + target.getTargetName() + " is single tapped");
							
							DisplayTargetType type = target.getTargetType();
							
							if (type == DisplayTargetType.LOCAL_MOVIE
									|| type == DisplayTargetType.MOVIE_STREAMING
									|| type == DisplayTargetType.MOVIE_PLAYLIST
									|| type == DisplayTargetType.HTTP_MOVIE_STREAMING) { 
								VideoPlayerHelper playerHelper = target.getVideoPlayerHelper();
								
								if (playerHelper.isPlayableOnTexture()) {
									// From a resting state the movie plays from
									// target.seekPosition, and REACHED_END first sets that
									// position to 0 so the movie restarts. The position is then
									// set to -1. A movie that is playing is paused instead.
									if (playerHelper.getStatus() == VideoPlayerHelper.MEDIA_STATE.PAUSED
											|| playerHelper.getStatus() == VideoPlayerHelper.MEDIA_STATE.READY
											|| playerHelper.getStatus() == VideoPlayerHelper.MEDIA_STATE.STOPPED
											|| playerHelper.getStatus() == VideoPlayerHelper.MEDIA_STATE.REACHED_END) {
										
										// Pause all other media
										pauseAll(target.getTargetName());
										if(playerHelper.getStatus() == VideoPlayerHelper.MEDIA_STATE.REACHED_END){
											//set video to start position
											target.seekPosition = 0;
											feedbackWhenDoFurther("USER_REPLAY_MOVIE", target, null);
										}else{
											feedbackWhenDoFurther("USER_RESUME_MOVIE", target, null);
										}
										playerHelper.play(false, target.seekPosition);
										target.seekPosition = -1;
									} else if (playerHelper.getStatus() == VideoPlayerHelper.MEDIA_STATE.PLAYING) {
										feedbackWhenDoFurther("USER_PAUSE_MOVIE", target, null);
										playerHelper.pause();
									}
								} else if (playerHelper.isPlayableFullscreen()) {
									playerHelper.play(true, -1);
								}
							} else if (type == DisplayTargetType.BUTTON_TARGET) {
								// Native code returns the index of the touched button, or -1 when
								// none was touched. The index selects the button's JSON from the
								// target.
								int buttonIndex = handleButtonTargetTouches(target.getTargetName(), e.getX(), e.getY());
								
								if (buttonIndex > -1) {
									ARLog.d("BUTTON: " + buttonIndex);
									JSONObject button = target.getButton(buttonIndex);
									
									if (button != null) {
										try {
											// "type" picks the action. A JSONException from any
											// missing field is printed and ends this button's
											// action, and an unknown type does nothing.
											String buttonType = button.getString("type");
											
											
											boolean muteMusic = false;
											
											// mute_music defaults to false. Music is stopped only
											// once the service is bound.
											if (button.has("mute_music")) {
												muteMusic = button.getBoolean("mute_music");
											}
											
											// Mute background music if intended.
											if (muteMusic && airpassService != null) {
												target.stopMusic(airpassService);
											}
												
											if (buttonType.equals("YOUTUBE")) {
												// Issue an YouTube intent:
												String urlString = button.getString("url");
												Uri youtubeURI = Uri.parse(urlString);
												// The app URI is tried first; when no activity
												// handles it, the plain web URI is opened.
												Uri youtubeAppURI = getYouTubeAppURI(youtubeURI);
												
												feedbackWhenDoFurther("USER_TAP_ON_BUTTON_TARGET_FOR_YOUTUBE", target, urlString);
												
												try {
													Intent youtube = new Intent(Intent.ACTION_VIEW, youtubeAppURI);
													startActivity(youtube);
												} catch (ActivityNotFoundException anfe) {
													Intent youtube = new Intent(Intent.ACTION_VIEW, youtubeURI);
													startActivity(youtube);
												}
											} else if (buttonType.equals("WEBVIEW"))  {
												// Issue a web view intent:
												String urlString = button.getString("url");
												
												feedbackWhenDoFurther("USER_TAP_ON_BUTTON_TARGET_FOR_WEBVIEW", target, urlString);
												
												if (urlString.startsWith("http")) {
													Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
													startActivity(web);
												} else if (urlString.startsWith("itms")) {
													String httpITMSLink = urlString.replaceFirst("itms.*?:", "http:");
													Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(httpITMSLink));
													startActivity(web);
												} else {
													try {
														Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
														startActivity(web);
													} catch (ActivityNotFoundException anfe) {
														// No activity can handle this link
													}
												}
												
											} else if (buttonType.equals("HTTP_MOVIE_STREAMING")) {
												// The playback activity is started with
												// startActivity, not startActivityForResult, so
												// onActivityResult never sees this playback's
												// result.
												String urlString = button.getString("url");
												
												feedbackWhenDoFurther("USER_TAP_ON_BUTTON_TARGET_FOR_HTTP_MOVIE_STREAMING", target, urlString);
												
												Intent fullscreenPlaybackIntent = new Intent(ARViewActivity.this, FullscreenPlayback.class);
												
												fullscreenPlaybackIntent.putExtra("shouldPlayImmediately", true);
												fullscreenPlaybackIntent.putExtra("currentSeekPosition", 0);
												fullscreenPlaybackIntent.putExtra("movieName", urlString);
												
												// Seek position 0 together with
												// shouldPlayImmediately starts the stream from its
												// beginning.
												startActivity(fullscreenPlaybackIntent);
											} else if (buttonType.equals("PHONE")) {
												
												
												// The call happens only after the user confirms in a
												// dialog. Both answers are logged, by
												// DialClickListener and by CancelDialClickListener.
												final String phoneNumber = button.getString("phone_number");
												
												feedbackWhenDoFurther("USER_TAP_ON_BUTTON_TARGET_FOR_PHONE", target, new String[] {"phoneNumber"}, new String[] {phoneNumber});
												
												AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ARViewActivity.this);
												
												dialogBuilder.setTitle("\u64a5\u6253\u96fb\u8a71");
												dialogBuilder.setMessage("\u5373\u5c07\u64a5\u6253 : " + phoneNumber);
												
												dialogBuilder.setPositiveButton("\u64a5\u6253", new DialClickListener(target, phoneNumber));
												dialogBuilder.setNegativeButton("取消", new CancelDialClickListener(target, phoneNumber));
												
												// Create the alert box
												AlertDialog alert = dialogBuilder.create();
												alert.show();
											} else if (buttonType.equals("NAVIGATION")) {
												// Directions run from the latest location
												// AiRpassManagement reports to the button's
												// coordinates. %f prints six decimals, so a latitude
												// of 25.033 appears as 25.033000.
												double latitude = AiRpassManagement.getCurrentLatitude();
												double longitude = AiRpassManagement.getCurrentLongitude();
												
												double dLatitude = Double.parseDouble(button.getString("latitude"));
												double dLongitude = Double.parseDouble(button.getString("longitude"));
												
												feedbackWhenDoFurther("USER_TAP_ON_BUTTON_TARGET_FOR_NAVIGATION", target, new String[] {"latitude", "longitude"}, new String[] {String.valueOf(dLatitude), String.valueOf(dLongitude)});
												
												String navFormat = "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f";
												Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(navFormat, latitude, longitude, dLatitude, dLongitude)));
												ARLog.d("CURRENT LOCATION: " + latitude + ", " + longitude);
												startActivity(intent);
											} else if (buttonType.equals("LOCATION")) {
												double dLatitude = Double.parseDouble(button.getString("latitude"));
												double dLongitude = Double.parseDouble(button.getString("longitude"));
												
												feedbackWhenDoFurther("USER_TAP_ON_BUTTON_TARGET_FOR_LOCATION", target, new String[] {"latitude", "longitude"}, new String[] {String.valueOf(dLatitude), String.valueOf(dLongitude)});
												
												// A geo: URI lets any installed map app show the
												// point, for example geo:25.033000,121.565000.
												Uri mapUri=Uri.parse(String.format("geo:%f,%f", dLatitude, dLongitude));
												Intent intent = new Intent(Intent.ACTION_VIEW, mapUri);
												startActivity(intent);
											} else if (buttonType.equals("PHOTOGALLERY")) {
												// Prevent the system detect other targets when a larger module is on.
												mRenderer.setTargetDetection(false);
												 
												feedbackWhenDoFurther("USER_TAP_ON_BUTTON_TARGET_FOR_PHOTOGALLERY", target, new String[0], new String[0]);
												
												displayPhotoGallery(target, button);
											} else if (buttonType.equals("PHOTOFRAME")) {
												// Prevent the system detect other targets when a larger module is on.
												mRenderer.setTargetDetection(false);
												 
												feedbackWhenDoFurther("USER_TAP_ON_BUTTON_TARGET_FOR_PHOTOFRAME", target, new String[0], new String[0]);
												
												displayPhotoFrame(target, button);
											} else if (buttonType.equals("QUESTION")) {
												// Detection goes off before the questionnaire
												// starts; setDetectionMode inside
												// displayQuestionaire then decides whether onResume
												// switches it back on.
												mRenderer.setTargetDetection(false);
												 
												feedbackWhenDoFurther("USER_TAP_ON_BUTTON_TARGET_FOR_QUESTION", target, new String[0], new String[0]);
												
												displayQuestionaire(target, button);
											} else if (buttonType.equals("REMOTE_MUSIC_PLAYLIST")) {
												// Prevent the system detect other targets when a larger module is on.
												mRenderer.setTargetDetection(false);
												
												feedbackWhenDoFurther("USER_TAP_ON_BUTTON_TARGET_FOR_REMOTE_MUSIC_PLAYLIST", target, new String[0], new String[0]);
												
												displayMusicPlayer(target, button);
											} else if (buttonType.equals("BOARD")) {
												// Prevent the system detect other targets when a larger module is on.
												 
												if (button.has("auto_popup") && button.getBoolean("auto_popup")) {
													// A board turns detection off only when auto_popup
													// is true. Otherwise scanning continues behind the
													// board.
													mRenderer.setTargetDetection(false);
												}
												
												feedbackWhenDoFurther("USER_TAP_ON_BUTTON_TARGET_FOR_BOARD", target, new String[0], new String[0]);
												
												// Both flags are true, so any current overlay, even
												// this target's own, is dismissed. The board is then
												// rebuilt from the button JSON once dismissal
												// finishes.
												displayBoard(target, button, true, true);
											} else if (buttonType.equals("CALENDAR")) {
												// Prevent the system detect other targets when a larger module is on.
												mRenderer.setTargetDetection(false);
												feedbackWhenDoFurther("USER_TAP_ON_BUTTON_TARGET_FOR_CALENDAR", target, new String[0], new String[0]);
												displayCalendar(target, button);
											} else if (buttonType.equals("QUESTION_INTRO")) {
												// Unlike the other module buttons, this type logs no
												// feedback.
												mRenderer.setTargetDetection(false);
												 
												displayQuestionIntro(target, button);
											}
										} catch (JSONException je) { 
											je.printStackTrace();
										}
									}
								} else {
									ARLog.d("BUTTON: Nothing touched?");
								}
							} else if (type == DisplayTargetType.YOUTUBE) {
								
								// Issue an YouTube intent:
								Uri youtubeURI = Uri.parse(target.getYouTubeURL());
								Uri youtubeAppURI = getYouTubeAppURI(youtubeURI);
								
								feedbackWhenDoFurther("USER_TAP_ON_TARGET_FOR_YOUTUBE", target, target.getYouTubeURL());
								
								try {
									Intent youtube = new Intent(Intent.ACTION_VIEW, youtubeAppURI);
									startActivity(youtube);
								} catch (ActivityNotFoundException anfe) {
									Intent youtube = new Intent(Intent.ACTION_VIEW, youtubeURI);
									startActivity(youtube);
								}
							}
							// Stops at the first target hit, so overlapping targets never both
							// react to one tap.
							break;
						}
					}
					
					if (tapOnTarget == false) {
						// Focus is triggered only for taps that missed every target. The delayed
						// restore below is skipped for the model patterns that are tested.
						autofocus();
						// Samsung Galaxy i9100/i9200 go back to continuous mode by themselves
						// after autofocus; other models get their camera settings restored in
						// 2 seconds.
						
						if (!Build.MODEL.matches("GT-I91...?") && !Build.MODEL.matches("GT-I92...?")) {
							// Each pattern needs the model string to be the fixed prefix followed
							// by exactly two or three more characters. The restore is posted on
							// this thread's Handler 2000 ms later.
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								public void run() {
									restoreCameraSettings();
								}
							}, 2000);
						}
						
					}
					return true;
				}
			});
		} else {
			ARLog.d("Empty material base string.");
		}
	}
	
	/**
	 * Logs the confirmed call, then opens the dialer with the number filled in. ACTION_DIAL only
	 * prepares the call; the user still places it.
	 */
	private class DialClickListener implements DialogInterface.OnClickListener {
		private DisplayTarget target;
		private String phoneNumber;

		public DialClickListener(DisplayTarget target, String phoneNumber) {
			this.target = target;
			this.phoneNumber = phoneNumber;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			feedbackWhenDoFurther("USER_DOES_PHONECALL", target, new String[] {"phoneNumber"}, new String[] {phoneNumber});
			
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
			startActivity(intent);
		}
	}
	
	/**
	 * Logs the refusal together with the number and closes the dialog without dialling.
	 */
	private class CancelDialClickListener implements DialogInterface.OnClickListener {
		private DisplayTarget target;
		private String phoneNumber;

		public CancelDialClickListener(DisplayTarget target, String phoneNumber) {
			this.target = target;
			this.phoneNumber = phoneNumber;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			feedbackWhenDoFurther("USER_CANCEL_PHONECALL", target, new String[] {"phoneNumber"}, new String[] {phoneNumber});
			
			dialog.dismiss();
		}
	}
	
	private void loadTextures() {
		// Each texture is decoded from the APK's assets with the shared AssetManager. See the
		// index order noted in onCreate.
		mTextures.add(Texture.loadTextureFromApk("play.png", getAssets()));
		mTextures.add(Texture.loadTextureFromApk("busy.png", getAssets()));
		mTextures.add(Texture.loadTextureFromApk("error.png", getAssets()));
		mTextures.add(Texture.loadTextureFromApk("transparent_white.png", getAssets()));
		mTextures.add(Texture.loadTextureFromApk("reload.png", getAssets()));
		mTextures.add(Texture.loadTextureFromApk("loading.png", getAssets()));
	}
	
	/**
	 * Native code reports which GL ES version it uses: 1 selects QCAR's GL 1.1 flag and any other
	 * value GL 2.0.
	 */
	private int getInitializationFlags() {
		if (getOpenGlEsVersionNative() == 1) {
			return QCAR.GL_11;
		} else {
			return QCAR.GL_20;
		}
	}
	
	/**
	 * The default dismissal also turns target detection back on.
	 */
	protected void dismissOverlay() {
		dismissOverlay(true);
	}

	/**
	 * Removes the current overlay on the UI thread unless the static dismissOverlay flag has been
	 * set to false by non-auto-dismiss mode or by the share button. Pass false for
	 * needResumeDetection when another overlay is about to replace this one.
	 */
	protected void dismissOverlay(final boolean needResumeDetection) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (overlayExists && dismissOverlay) {
					interruptBackgroundMusic = true;
					mRenderer.stopCurrentTarget();
					
					if (currentOverlay instanceof AROverlayFrameLayout) {
						((AROverlayFrameLayout) currentOverlay).release();
					}
					
					ViewGroup vg = (ViewGroup)(currentOverlay.getParent());
					Log.d("show", "removeView");
					vg.removeView(currentOverlay);
					Log.d("show", "removeView finish");
					currentOverlay = null;
					if (needResumeDetection) {
						mRenderer.setTargetDetection(true);
					}
					overlayExists = false;
					ARLog.d("Overlay: Overlay is dismissed!");
				} else {
					ARLog.d("Overlay: No need to dismiss overlay.");
				}
				// Reset whether or not anything was removed, so one suppression covers exactly one
				// dismiss request.
				dismissOverlay = true; 
			}
		});
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
	    super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
	    super.onRestoreInstanceState(savedInstanceState);
	    ARLog.d("ARViewActivity::onRestoreInstanceState");
	}
	
	
	// Called when the activity will start interacting with the user:
	@Override
    protected void onResume()
    {
    	ARLog.d("ARViewActivity::onResume");
        super.onResume();
		
		// A null map means onDestroy cleanup ran or parsing never succeeded. It is rebuilt from
		// the known folder, or failing that from the "airmaterial" extra.
		if (displayTargets == null) {
			ARLog.d("Display targets are somehow cleaned, try to recover.");
			if (materialBase != null) {
				initializeTrackables();
			} else {
				String materialBase = getIntent().getStringExtra("airmaterial");
				
				if (materialBase != null) {
					this.materialBase = materialBase;
					initializeTrackables();
				} else {
					ARLog.d("No enough info to recover display targets.");
				}
			}
		}
		
		// QCAR resumes before dismissOverlay posts the overlay removal and re-enables detection.
		// Returning to the camera therefore clears any overlay that the dismissOverlay flag is not
		// holding.
		QCAR.onResume();
		dismissOverlay();

	       
		// Restarts the camera only if onPause stopped it. During start-up the status is earlier in
		// the chain, and the INITED runnable starts the camera instead.
		if (mAppStatus == APPSTATUS_CAMERA_STOPPED)
		{
			updateApplicationStatus(APPSTATUS_CAMERA_RUNNING);
		}
		
	    if (mGlView != null)
        {
            mGlView.setVisibility(View.VISIBLE);
            mGlView.onResume();
        }
	    
	    mReturningFromFullScreen = false;
	    
	    // Consumed here, so a later resume does not re-enable detection unless the flag is
	    // requested again.
	    if (resumeDetectionOnResume == true) {
	    	resumeDetectionOnResume = false;
	    	
	    	if (mRenderer != null) 
	    		mRenderer.setTargetDetection(true);
	    }
	    
	    DisplayTarget.resetVideoStatus();
	    
    }
    
    /**
     * Static, and consumed by the next dismissOverlay run, which sets it back to true.
     */
    public static void setDismissOverlay(boolean dismiss){
    	dismissOverlay = dismiss;
    }

	/**
	 * The YouTube app's uri for a film link: the id is the "v" parameter of a watch link, else the
	 * last path segment. Without either the link itself is opened.
	 */
	static Uri getYouTubeAppURI(Uri youtubeURI) {
		List<String> pathList = youtubeURI.getPathSegments();
		String youtubeID = youtubeURI.getQueryParameter("v");
		// For a watch link with v=abc123 the result is vnd.youtube:abc123. For a path such as
		// /abc123 with no v parameter, the last segment abc123 is used.
		if (youtubeID == null && !pathList.isEmpty()) youtubeID = pathList.get(pathList.size() - 1);
		return youtubeID != null ? Uri.parse("vnd.youtube:" + youtubeID) : youtubeURI;
	}

	/**
	 * Called by the base class once its service is bound. airpassService comes from BaseActivity
	 * and plays the material's optional background music. Any failure is printed and ignored.
	 */
	@Override
	protected void onServiceConnected() {
		if (materialInfo != null && materialInfo.has("background_music")) {
			try {
				String musicURL = materialInfo.getString("background_music");
				airpassService.playARViewMusic(musicURL);
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Restores full-screen playback state for the two fixed movie slots. For a photo chosen from
	 * the gallery, it resolves the file path and forwards it to PhotoFrame with the module of the
	 * currently detected target.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == FULLSCREEN_VIDEO_PLAYBACK_REQUEST_CODE && resultCode == RESULT_OK)
		{
			String movieBeingPlayed = data.getStringExtra("movieName");
			mReturningFromFullScreen = true;
		
			for (int i = 0; i < NUM_TARGETS; i++)
			{
				// A returned movie that matches neither slot name changes nothing.
				if (movieBeingPlayed.compareTo(mMovieName[i]) == 0)
				{
					mSeekPosition[i] = data.getIntExtra(
						"currentSeekPosition", 0);
					mWasPlaying[i] = data.getBooleanExtra("playing", false);
				}
			}
		}
		
		if (resultCode== RESULT_OK && requestCode ==CHOOSING_PHOTO_REQUEST_CODE){
			
	            Cursor cursor = null;
	            try {
	                cursor = getContentResolver().query(data.getData(), null,
	                        null, null, null);
	                Log.d("albumtest", "cursor = " + cursor);
	                if (cursor.moveToFirst()) {
	    
	    
	                    // MediaStore images keep their file path in the DATA column; the first row
	                    // of the query is used.
	                    int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
	                    String absoluteFilePath = cursor.getString(idx);
	                    // When the row has no path, no PhotoFrame is launched and detection is not
	                    // scheduled to resume.
	                    if (absoluteFilePath != null) {
	                    	choosingPhotoPath = absoluteFilePath;
	                        Bundle bundle = new Bundle();
	                        Intent intent = new Intent();
							intent.setClass(ARViewActivity.this,
									PhotoFrame.class);
							intent.putExtra("json", AiRpassManagement.getCurrentDetectedTarget().getTrackable().toString());
							intent.putExtra("materialBase", materialBase);
							bundle.putString("choosingPhotoPath", choosingPhotoPath);
							intent.putExtras(bundle);
							startActivity(intent);
							resumeDetectionOnResume = true;
	                    }
	                }
	    
	            } finally {
	                if (cursor != null) {
	                    
	                    cursor.close();
	                    
	                }
	            }
	             
	        }

	}

	/**
	 * Called instead of recreating the activity only for the configuration changes the app
	 * declares it handles. It refreshes the stored size and, once QCAR is up, the native
	 * projection matrix.
	 */
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		ARLog.d("ARViewActivity::onConfigurationChanged");
		super.onConfigurationChanged(config);
		
		storeScreenDimensions();
		
		if (QCAR.isInitialized()) {
			setProjectionMatrix();
		}
	}

	// Called when the system is about to start resuming a previous activity:
	@Override
	protected void onPause()
	{
		ARLog.d("ARViewActivity::onPause");
		super.onPause();
		
		if (mGlView != null) {
			mGlView.setVisibility(View.INVISIBLE);
			mGlView.onPause();
		}
		
		if (mAppStatus == APPSTATUS_CAMERA_RUNNING) {
			updateApplicationStatus(APPSTATUS_CAMERA_STOPPED);
		}

		// Each movie that renders on a texture records its position and whether it was playing
		// before its player is unloaded. Movies that play only full screen are unloaded without
		// recording anything.
		if (displayTargets != null) {
			Collection<DisplayTarget> targets = displayTargets.values();
			Iterator<DisplayTarget> iter = targets.iterator();
			
			while (iter.hasNext()) {
				DisplayTarget target;
				
				target = iter.next();
				
				DisplayTargetType type = target.getTargetType();
				
				if (type == DisplayTargetType.LOCAL_MOVIE
						|| type == DisplayTargetType.MOVIE_STREAMING
						|| type == DisplayTargetType.MOVIE_PLAYLIST
						|| type == DisplayTargetType.HTTP_MOVIE_STREAMING) {
					if (target.getVideoPlayerHelper().isPlayableOnTexture()) {
						target.currentVideoPosition = target.getVideoPlayerHelper().getCurrentPosition();
						target.videoWasPlaying = (target.getVideoPlayerHelper().getStatus() == VideoPlayerHelper.MEDIA_STATE.PLAYING);
					}
					
					target.getVideoPlayerHelper().unload();
				}
			}
		}
		
		mReturningFromFullScreen = false;
		
		// QCAR pauses after the camera stops and the players unload, the reverse of onResume,
		// which resumes QCAR before restarting the camera.
		QCAR.onPause();
		
		// Skipped while a media overlay has set the flag to false, so its music and target keep
		// running across the pause.
		if (interruptBackgroundMusic) {
			if (airpassService != null) {
				airpassService.stopARViewMusic();
			}
		
			if (mRenderer != null) {
				mRenderer.stopCurrentTarget();
			}
		}
	}
	
	// The final call you receive before your activity is destroyed:
	@Override
	protected void onDestroy()
	{
		// Logs the close and starts a new feedback scenario, so the next session's logs are
		// grouped separately.
		ARLog.d("ARViewActivity::onDestroy");
		feedbackWithTag("USER_CLOSE_CAMERA");
		FeedbackClient.getScenarioFeedbackClient(ARVIEW).nextScenario();
		
		if (cameraImage != null) 
			cameraImage.recycle();
		if (disabledCameraImage != null)
			disabledCameraImage.recycle();
		if (flashImage != null)
			flashImage.recycle();
		if (noflashImage != null)
			noflashImage.recycle();
		super.onDestroy();
	    
		// Players are deinitialised only for movie targets. The map is then emptied and set to
		// null, which tells a later onResume to rebuild it.
		if (displayTargets != null) {
			Collection<DisplayTarget> targets = displayTargets.values();
			Iterator<DisplayTarget> iter = targets.iterator();
			
			while (iter.hasNext()) {
				DisplayTarget target;
				
				target = iter.next();
				
				DisplayTargetType type = target.getTargetType();
				
				if (type == DisplayTargetType.LOCAL_MOVIE
						|| type == DisplayTargetType.MOVIE_STREAMING
						|| type == DisplayTargetType.MOVIE_PLAYLIST
						|| type == DisplayTargetType.HTTP_MOVIE_STREAMING) {
					VideoPlayerHelper playerHelper = target.getVideoPlayerHelper();
					
					if (playerHelper != null) {
						playerHelper.deinit();
					}
				}
			}
			
			displayTargets.clear();
			displayTargets = null;
		}
		
	    if (mRenderer != null)
	    {
	    	mRenderer.deinit();
	    	mRenderer = null;
	    }
	    
	    if (mGlView != null)
        {
	    	mGlView = null;
        }
	    
	    if (mSplashScreenHandler != null)
        {
	    	mSplashScreenHandler.removeCallbacks(mSplashScreenRunnable);
            mSplashScreenRunnable = null;
            mSplashScreenHandler = null;
        }
	    
	    // cancel(true) interrupts a task that has not finished. A task that is still inside QCAR
	    // init or tracker loading keeps holding mShutdownLock, and the synchronized block below
	    // waits for it.
	    if (mInitQCARTask != null && mInitQCARTask.getStatus() != InitQCARTask.Status.FINISHED)
        {
	    	mInitQCARTask.cancel(true);
	    	mInitQCARTask = null;
        }
	    
        if (mLoadTrackerTask != null && mLoadTrackerTask.getStatus() != LoadTrackerTask.Status.FINISHED)
        {
        	mLoadTrackerTask.cancel(true);
        	mLoadTrackerTask = null;
        }
        
        // Native application state is released first, then the textures and tracker data, then the
        // tracker, and QCAR last, all while holding the start-up lock.
        synchronized (mShutdownLock)
        {
        	deinitApplicationNative();
        	
		    if (mTextures != null)
		    {
		    	mTextures.clear();
		    	mTextures = null;
		    }
		    
		    destroyTrackerData();
			
			deinitTracker();
			QCAR.deinit();
        }
	    
	    System.gc();
	}
	
	/**
	 * Decodes an image from the APK assets, returning null when the asset cannot be opened or
	 * decoded.
	 */
	protected Bitmap loadBitmapFromApk(String imageName) {
		Bitmap bitmap = null;
		
		try {
			InputStream inputStream = getAssets().open(imageName, AssetManager.ACCESS_BUFFER); 
			BufferedInputStream bufferedStream = new BufferedInputStream(inputStream);
			bitmap = BitmapFactory.decodeStream(bufferedStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return bitmap;
	}
	
	/**
	 * Storing the new status before acting, and returning early on a repeat, makes a duplicate
	 * request do nothing. Steps that finish synchronously recurse straight into the next status:
	 * INIT_APP to INIT_QCAR, and INIT_TRACKER to INIT_APP_AR to LOAD_TRACKER. INIT_QCAR and
	 * LOAD_TRACKER start AsyncTasks whose onPostExecute advances the chain on the UI thread. The
	 * lock is reentrant, so the recursion does not block.
	 */
	private synchronized void updateApplicationStatus(int appStatus)
	{
		// Exit if there is no difference between the current appStatus and the new one
		if (mAppStatus == appStatus)
			return;
		
		mAppStatus = appStatus;
		
		switch (mAppStatus)
		{
			case APPSTATUS_INIT_APP:
				initApplication();
				updateApplicationStatus(APPSTATUS_INIT_QCAR);
				break;
				
			case APPSTATUS_INIT_QCAR:
				try
				{
					needToExit = false;
					
					mInitQCARTask = new InitQCARTask();
					mInitQCARTask.execute();
				}
				catch (Exception e)
				{
					ARLog.e("Initializing QCAR SDK failed");
				}
				break;
				
			case APPSTATUS_INIT_TRACKER:
				// initTracker must return a positive value. Otherwise the chain stops at
				// INIT_TRACKER and no later status is reached.
				if (initTracker() > 0) {
					updateApplicationStatus(APPSTATUS_INIT_APP_AR);
				}
				break;
	
			case APPSTATUS_INIT_APP_AR:
				initApplicationAR();
				updateApplicationStatus(APPSTATUS_LOAD_TRACKER);
				break;
				
			case APPSTATUS_LOAD_TRACKER:
				try {
					mLoadTrackerTask = new LoadTrackerTask();
					mLoadTrackerTask.execute();
				} catch (Exception e) {
					ARLog.e("Loading tracking data set failed");
				}
				break;
				
			case APPSTATUS_INITED:
				// Hint to the virtual machine that it would be a good time to
				// run the garbage collector:
				//
				// NOTE: This is only a hint. There is no guarantee that the
				// garbage collector will actually be run.
				System.gc();
				// Native code learns QCAR is ready before the GL view or any button is added.
				onQCARInitializedNative();
					long splashScreenTime = System.currentTimeMillis() - mSplashScreenStartTime;
					long newSplashScreenTime = 0;
				
					if (splashScreenTime < MIN_SPLASH_SCREEN_TIME) {
						newSplashScreenTime = MIN_SPLASH_SCREEN_TIME - splashScreenTime;
					}
						
					// Add the GL view and the on-screen controls once the splash screen time has passed.
					mSplashScreenHandler = new Handler();
					mSplashScreenRunnable = new Runnable()
					{
						public void run()
						{
				    		// The renderer is marked active before the GL view joins the layout.
				    		mRenderer.mIsActive = true;
				    		
				    		ARViewActivity.this.addContentView(mGlView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				    		// The GL view was added on top of all content, so the loading screen
				    		// is brought forward again until removeLoadingSplash takes it away.
				    		loadingBackground.bringToFront();
				    		DisplayMetrics dm = ARViewActivity.this.getResources().getDisplayMetrics();
				    		int width = dm.widthPixels;
							int height = dm.heightPixels;
							// The flash button is a square one sixth of the screen height, so 213
							// px on a 1280 px tall screen, placed at the bottom centre. In
							// landscape it is one sixth of the width instead, placed at the right
							// middle.
							int buttonSize = height / 6;
							
							int centerX = width / 2;
							int buttonTop = (int) (height - buttonSize * 0.85);
							
							int buttonLeft = centerX - buttonSize / 2;
							int flashButtonGravity = Gravity.BOTTOM | Gravity.CENTER;
								
							
							ImageButton flashButton = new ImageButton(ARViewActivity.this);
							flashButton.setImageBitmap(flashImage);
							flashButton.setBackgroundDrawable(null);
							flashButton.setScaleType(ImageView.ScaleType.FIT_XY);
							if (ARViewActivity.this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
								buttonSize = width / 6;
								flashButtonGravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
								// A rotation from 270 to 270 degrees with fillAfter holds the
								// button turned by 270 degrees without visible motion.
								RotateAnimation anim = new RotateAnimation(270f, 270f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
								anim.setFillAfter(true);
								flashButton.startAnimation(anim);
							}
							
							// The flash is switched off explicitly, so the camera matches the
							// button's starting image and listener state.
							activateFlash(false);
							
							flashButton.setOnClickListener(new View.OnClickListener() {
								 // Tracks the state this button last requested, starting off to
								 // match the activateFlash(false) call above.
								 private boolean flashEnabled = false;
								
								
								@Override
								public void onClick(View v) {
									ImageButton button = (ImageButton)v;
									
									if (flashEnabled == true) {
										activateFlash(false);
										button.setImageBitmap(flashImage);
										flashEnabled = false;
									} else {
										flashEnabled = activateFlash(true);
										button.setImageBitmap(noflashImage);
										flashEnabled = true;
									}
								}
							});
							 
							
							FrameLayout.LayoutParams flashLayoutParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
							flashLayoutParams.gravity = flashButtonGravity;
							ARViewActivity.this.addContentView(flashButton, flashLayoutParams);
							
							// These views are built only here, after the GL view exists; the has
							// flags were set in onCreate.
							if (hasExplanationImage) {
								infoButton = new InfoButton(ARViewActivity.this, postName, materialInfo, materialBase, mRenderer);
							}
							
							if (hasTrackableShortcut) {
								try {
									JSONObject trackable_shortcut = materialInfo.getJSONObject("trackable_shortcut");
									Log.d("materialBase","trackable_shortcut = "+hasTrackableShortcut);
									String shortcutName = trackable_shortcut.getString("trackable");
									// A shortcut that names an unknown trackable gets a null
									// target.
									DisplayTarget shortcutTarget = displayTargets.get(shortcutName);
									shortcutButton = new TrackableShortcut(ARViewActivity.this, trackable_shortcut, shortcutTarget, materialBase);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							
							if (hasWebLink) {
								try {
									JSONObject weblink = materialInfo.getJSONObject("weblink");
									
									webLinkButton = new WebLink(ARViewActivity.this, weblink, materialBase);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							
							
							// When the explanation image starts in front, the other buttons and
							// detection stay disabled until it is closed. setButtonEnabled drives
							// detection as well.
							if (infoButton != null) {
								if (infoButton.isExplanationImgFront()) {
									infoButton.showExplanation(true);
									setButtonEnabled(false);
								} else {
									infoButton.showExplanation(false);
									setButtonEnabled(true);
								}
							}
							
							// The camera starts only at this point, through the CAMERA_RUNNING
							// branch, which also sets the projection matrix.
							updateApplicationStatus(APPSTATUS_CAMERA_RUNNING);
						}
					};
					
					// Posted on the UI thread's handler; onDestroy removes it if the activity
					// closes before it runs.
					mSplashScreenHandler.postDelayed(mSplashScreenRunnable, newSplashScreenTime);
				
				break;
			
			case APPSTATUS_CAMERA_STOPPED:
				stopCamera();
				break;
				
			case APPSTATUS_CAMERA_RUNNING:
				 startCamera();
				 setProjectionMatrix();
				break;
				
			default:
				// UNINITED, or any value not listed above, is rejected.
				throw new RuntimeException("Invalid application state");
		}
	}
	
	
	/**
	 * Stops the animation, detaches the loading screen from its parent and drops the references.
	 * Does nothing once the drawable has been cleared.
	 */
	public void removeLoadingSplash() {
		if (loadingAnimationDrawable != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadingAnimationDrawable.stop();
					
					ViewParent parent = loadingBackground.getParent();
					ARLog.d("Loading removed");
					if (parent instanceof ViewGroup) {
						((ViewGroup) parent).removeView(loadingBackground);
					}
					
					// Clearing the callback stops the drawable from holding a reference to its
					// ImageView after removal.
					loadingAnimationDrawable.setCallback(null);
					loadingAnimationDrawable = null;
					loadingImage = null;
					loadingBackground = null;
				}
			});
		}
	}
	
	
	/**
	 * Pauses every fixed-slot player except the one at index except that can play on a texture; an
	 * index outside 0..NUM_TARGETS-1 pauses them all.
	 */
	private void pauseAll(int except) {
		for (int i = 0; i < NUM_TARGETS; i++) {
			if (i != except && mVideoPlayerHelper[i].isPlayableOnTexture()) {
				mVideoPlayerHelper[i].pause();
			}
		}
	}
	
	/**
	 * Pauses every texture-playable movie target whose name differs exactly from targetName. A
	 * null map only logs.
	 */
	private void pauseAll(String targetName) {
		if (this.displayTargets == null) {
			ARLog.d("Targets are somehow cleaned, no need to pause.");
		} else {
			Collection<DisplayTarget> targets = displayTargets.values();
			Iterator<DisplayTarget> iter = targets.iterator();
			
			while (iter.hasNext()) {
				DisplayTarget target;
				
				target = iter.next();
				
				DisplayTargetType type = target.getTargetType();
				
				if (type == DisplayTargetType.LOCAL_MOVIE
						|| type == DisplayTargetType.MOVIE_STREAMING
						|| type == DisplayTargetType.MOVIE_PLAYLIST
						|| type == DisplayTargetType.HTTP_MOVIE_STREAMING) {
					if (targetName.equals(target.getTargetName()) == false
							&& target.getVideoPlayerHelper().isPlayableOnTexture()) {
						target.getVideoPlayerHelper().pause();
					}
				}
			}
		}
	}
	
	public boolean isPaused() {
		return paused;
	}

	/**
	 * Does the same teardown as the other dismiss paths, but removes the view before releasing it
	 * and always turns detection back on. It ignores the dismissOverlay flag and expects to run on
	 * the UI thread with an overlay attached.
	 */
	public void dismissCalendar() {
				interruptBackgroundMusic = true;
				if (mRenderer != null) {
					mRenderer.stopCurrentTarget();
				}
				ViewGroup vg = (ViewGroup)(currentOverlay.getParent());
				vg.removeView(currentOverlay);
				
				if (currentOverlay instanceof AROverlayFrameLayout) {
					((AROverlayFrameLayout) currentOverlay).release();
				}
				
				currentOverlay = null;
				mRenderer.setTargetDetection(true);
				overlayExists = false;
				button_target_non_auto_dismiss = false;
				ARLog.d("CALENDAR, dismiss finish())");
	}
	
	/**
	 * Each back press is used by the first case that applies, in this order: close an explanation
	 * image in front; unlock a locked target; show the blocking message of an overlay that refuses
	 * to close; cancel the pre-launch explanation; step back within the calendar; remove any other
	 * overlay. Only with nothing left on screen does the activity close.
	 */
	@Override
	public void onBackPressed() {
		
		if(infoButton != null && infoButton.isExplanationImgFront()){
			infoButton.showExplanation(false);
			setButtonEnabled(true);
		}else if (mRenderer != null && mRenderer.isTargetLocked()) {
			
			mRenderer.unlockTarget();
		}else{
			pauseAll("");
			boolean needBlock = false;
			
			// With no overlay, calling isBlocking on null throws a NullPointerException. It is
			// caught here, so needBlock stays false.
			try {
				needBlock = ((AROverlayFrameLayout) currentOverlay).isBlocking();
			} catch (NullPointerException e) {
			    e.printStackTrace();
			}
			
			if (needBlock) {
				runOnUiThread(new Runnable() {
					public void run() {					
						((AROverlayFrameLayout) currentOverlay).showBlockingMessage();
					}
				});
			} else {
				if (preLaunchExplanationView != null && preLaunchExplanationView.isPrelaunchExplanationViewShown()) {
					preLaunchExplanationView.doCancelStep();
					mRenderer.setTargetDetection(true);
				} else {
					if (calendar!=null && calendar.getCalendarLayout()!=null) {

						String title = calendar.getEventTitle();
						// Leaving a calendar that is still open counts as declining to add the
						// event, and is logged with the event title.
						JSONObject message = AiRpassFeedback.generateTargetMessage(calendar.getOverlayTarget().getTargetName(), "event", title);
						AiRpassFeedback.feedbackWithCurrentTarget("USER_DID_NOT_ADD_EVENT_TO_CALENDAR", message);
						calendar.addEventNumber();

						
						// isBack chooses between animating the dialog away and switching the
						// calendar to its dialog view.
						if (calendar.isBack()) {

							runOnUiThread(new Runnable() {
								public void run() {
									calendar.showDialogOutAnimation();
								}
							});
						}
						else {
							calendar.setDialogView();
						}

						
					} else {
						// Only with no overlay left does the activity close: coarse location
						// monitoring starts, jPCT textures are unloaded and target music stops
						// before finishing.
						if (overlayExists == false) {
							AiRpassManagement.startCoarseLocationMonitoring();
							
							// Every texture name registered with jPCT's shared TextureManager is
							// removed, so the next session loads its textures fresh.
							HashSet<String> textureNames = TextureManager.getInstance().getNames();
							for (String textureName: textureNames) {
								TextureManager.getInstance().removeTexture(textureName);
							}
							ARLog.d("Intent: back for anycase.");
							if (mRenderer != null) {
								mRenderer.stopCurrentTargetMusic();
							}
							
							super.onBackPressed();
							paused = true;
						} else {
							// Removes the overlay directly, ignoring the dismissOverlay flag, ends
							// non-auto-dismiss mode and resumes detection.
							interruptBackgroundMusic = true;
		    				if (mRenderer != null) {
								mRenderer.stopCurrentTarget();
		    				}
		    				if (currentOverlay instanceof AROverlayFrameLayout) {
		    					((AROverlayFrameLayout) currentOverlay).release();
		    				}
		    				
							ViewGroup vg = (ViewGroup)(currentOverlay.getParent());
							vg.removeView(currentOverlay);
							currentOverlay = null;
							mRenderer.setTargetDetection(true);
							overlayExists = false;
							button_target_non_auto_dismiss = false;
						}
					}
				}
			}
		}
	}

	private static boolean isFirstView() {
		return firstView;
	}

	protected static void setFirstView(boolean firstView) {
		ARViewActivity.firstView = firstView;
	}
	
	// Initializes application components.
	private void initApplication()
    {
		// The orientation is fixed to portrait, native code is told the same, and only then is the
		// screen size stored, so the stored size matches portrait.
		final int currentOrient = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		
		// Apply screen orientation
		setRequestedOrientation(currentOrient);
		
		setActivityPortraitMode(currentOrient == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		storeScreenDimensions();
		
		// As long as this window is visible to the user, keep the device's
		// screen turned on and bright:
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,  
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		mSplashScreenStartTime = System.currentTimeMillis();
	}

	
	// Initializes AR application components.
	private void initApplicationAR()
	{
		// Do application initialization in native code:
		initApplicationNative(mScreenWidth, mScreenHeight);
		
		// A 16-bit depth buffer and no stencil are requested; a translucent surface is used only
		// when QCAR asks for alpha.
		int depthSize = 16;
		int stencilSize = 0;
		boolean translucent = QCAR.requiresAlpha();
		
		// Create the OpenGL ES view:
		ARLog.d("GLView: Init!!");
		mGlView = new AiRpassGLView(this);
		mGlView.init(mQCARFlags, translucent, depthSize, stencilSize);
		
		// jPCT's AAConfigChooser chooses the EGL configuration, with alpha when translucent is
		// true.
		mGlView.setEGLConfigChooser(new AAConfigChooser(mGlView, translucent));
		
		// Creates the native application renderer:
		mRenderer = new ARViewRenderer(displayTargets, this);
		mRenderer.setTargetDetection(true);
		
		// exclusive_video_playback is optional; a value that is not boolean is printed and
		// ignored.
		if (materialInfo.has("exclusive_video_playback")) {
			try {
				mRenderer.setExclusiveVideoPlayback(materialInfo.getBoolean("exclusive_video_playback"));
			} catch (JSONException je) {
				je.printStackTrace();
			}
		}
		
		// Sets the renderer:
		mGlView.setRenderer(mRenderer);
	}
	
	/**
	 * mTextures is null after onDestroy, and both accessors rely on it existing.
	 */
	public int getTextureCount()
	{
		return mTextures.size();
	}
	
	public Texture getTexture(int i)
	{
		return mTextures.elementAt(i);
	}
	
	/** Returns true if a library has been successfully loaded. */
	public static boolean loadLibrary(String nLibName)
    {
      // A link failure and a security refusal are both logged, and both return false.
      try
      {
    	System.loadLibrary(nLibName);
        ARLog.i("Native library lib" + nLibName + ".so loaded");
        return true;
      }
      catch (UnsatisfiedLinkError ulee)
      {
        ARLog.e("The library lib" + nLibName +
                                ".so could not be loaded");
      }
      catch (SecurityException se)
      {
        ARLog.e("The library lib" + nLibName +
                                ".so was not allowed to be loaded");
      }

      // Indicate failure.
      return false;
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch goes to the gesture detector, which calls the double-tap and single-tap
		// handlers set in onCreate.
		return this.mGestureDetector.onTouchEvent(event);
	}

		
	private Bitmap shareBtnImage;
	private String sharing_message;
	private String sharing_tip;
	private String related_url;
	private boolean allow_edit_sharing_message = false;
	private Bitmap thumbnailBmp;
	private String path;
	 
	/**
	 * Adds a share button at the top centre once per show/hide cycle. It first copies the target's
	 * optional "sharing" settings into fields, and a click starts FacebookSharing with them.
	 */
	public void showShareButton(final DisplayTarget target) {
			
			if (shareButton == null) {
				runOnUiThread(new Runnable() {
					
					public void run() {
						shareBtnImage = loadBitmapFromApk("photo_share.png");
						int shareBtnGravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL; 
						
						AsyncImageView sharing_Image;
						
							if (target != null) {
								try {
									// getJSONObject throws when "sharing" is missing. The
									// exception is printed and the button is still added, with no
									// settings.
									JSONObject sharingObj = target.getTrackable().getJSONObject("sharing");
									if (sharingObj != null) {
										if (sharingObj.has("sharing_url")) {
											sharing_url = sharingObj.getString("sharing_url");
										}
										if (sharingObj.has("sharing_photo")) {
											sharing_photo = sharingObj.getString("sharing_photo");
										}
										if (sharingObj.has("sharing_thumbnail")) {
											sharing_thumbnail_url = sharingObj.getString("sharing_thumbnail");
											sharing_Image = new AsyncImageView(ARViewActivity.this);
											sharing_Image.setImage(sharing_thumbnail_url);
											URL uri = new URL(sharing_thumbnail_url);
											File file = new File(uri.getPath());
											// The cache path joins the image folder, the thumbnail
											// URL's parent path and its file name. A URL path of
											// /a/b.jpg gives the image folder followed by
											// "//a/b.jpg", because the parent keeps its leading
											// slash.
											path = AiRpassManagement.getImagePath() + File.separator + file.getParent() + File.separator + file.getName();
										}
										if (sharingObj.has("allow_edit_sharing_message")) {
											allow_edit_sharing_message = sharingObj.getBoolean("allow_edit_sharing_message");
										}
										if (sharingObj.has("sharing_message")) {
											sharing_message = sharingObj.getString("sharing_message");
										}
										if (sharingObj.has("sharing_tip")) {
											sharing_tip = sharingObj.getString("sharing_tip");
										}
										if (sharingObj.has("related_url")) {
											related_url = sharingObj.getString("related_url");
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (MalformedURLException e) {
									e.printStackTrace();
								}
								
							} 
							shareButton = new ImageButton(ARViewActivity.this);
							shareButton.setImageBitmap(shareBtnImage);
							shareButton.setBackgroundDrawable(null);
							shareButton.setAdjustViewBounds(true);
							shareButton.setOnClickListener(new View.OnClickListener() {
								 
								@Override
								public void onClick(View v) {
									
									try {
										 
										Intent intent = new Intent();
										intent.setClass(ARViewActivity.this,
												FacebookSharing.class);
										final Bundle bundle = new Bundle();
										if (path != null)
											bundle.putString("local_image_path", path);
										if (sharing_thumbnail_url != null)
											bundle.putString("sharing_thumbnail_url", sharing_thumbnail_url);
										if (sharing_url != null)
											bundle.putString("sharing_url", sharing_url);
										if (sharing_photo != null)
											bundle.putString("sharing_photo", sharing_photo);
										
										// share_type is decided by overwriting, in order: Link
										// when there is a sharing_url, Photo_Url when there is a
										// sharing_photo, and back to Link when a thumbnail and a
										// photo are both present. For example, a URL and a photo
										// without a thumbnail give Photo_Url, and a photo with a
										// thumbnail gives Link.
										if (sharing_url != null)
											bundle.putInt("share_type", FacebookSharing.ShareType.Link.getValue());
										if (sharing_photo != null)
											bundle.putInt("share_type", FacebookSharing.ShareType.Photo_Url.getValue());
										
										// Share as a link showing the thumbnail when both thumbnail and photo exist
										if (sharing_thumbnail_url != null && sharing_photo != null)
											bundle.putInt("share_type", FacebookSharing.ShareType.Link.getValue());
										
										bundle.putBoolean("allow_edit_sharing_message", allow_edit_sharing_message);
										
										if (sharing_message != null)
											bundle.putString("sharing_message", sharing_message);
										if (sharing_tip != null)
											bundle.putString("sharing_tip", sharing_tip);
										if (related_url != null)
											bundle.putString("related_url", related_url);
										
										intent.putExtras(bundle);
										// Makes the dismissOverlay call in the next onResume leave
										// the current overlay in place. That call then resets the
										// flag.
										dismissOverlay = false;
										startActivity(intent);
										
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
				
							});
							
							DisplayMetrics dm = getResources().getDisplayMetrics();
							int widthPixels = dm.widthPixels;
							int height = dm.heightPixels;
							// A square one sixth of the screen height, placed 10 px below the top
							// edge.
							int buttonSize = height / 6;
				
							FrameLayout.LayoutParams vidoShareBtnParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
							vidoShareBtnParams.gravity = shareBtnGravity;
							vidoShareBtnParams.topMargin = 10;
							addContentView(shareButton, vidoShareBtnParams);
										
						}
					});
			}
	}
	
	/**
	 * Acts only for a target that reports it added the button. The button is hidden rather than
	 * removed from the layout, and every sharing setting is cleared, so the next showShareButton
	 * starts fresh.
	 */
	public void hideShareButton(final DisplayTarget target) {
		if (shareButton != null && target.isShareBtnAdd()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (shareButton != null) {
						shareButton.setVisibility(View.INVISIBLE);
						shareButton = null;
						if(shareBtnImage != null)
							shareBtnImage.recycle();
						if(thumbnailBmp != null)
							thumbnailBmp.recycle();
						path = null;
						sharing_url = null;
						sharing_photo = null;
						sharing_thumbnail_url = null;
						allow_edit_sharing_message = false;
						sharing_message = null;
						sharing_tip = null;
						related_url = null;
					}
				}
			});
		}
	}
	
	public InfoButton getInfoButton() {
		return infoButton;
	}

	/**
	 * Switches the web-link and shortcut buttons and target detection together. Any ButtonTarget2D
	 * has its targets dismissed in both cases. mRenderer must already exist, so this is only valid
	 * after initApplicationAR.
	 */
	public void setButtonEnabled(boolean enabled) {
		if (webLinkButton != null) {
			webLinkButton.setEnabled(enabled);
		}
		
		if (shortcutButton != null) {
			shortcutButton.setShortcutButtonEnabled(enabled);
		}

		if (buttonTarget2d !=null) {
			buttonTarget2d.dismissTargets();
		}
		
		mRenderer.setTargetDetection(enabled);
	}

	/**
	 * Called after another activity is launched from a module. In non-auto-dismiss mode the
	 * overlay stays and onResume leaves detection alone. Otherwise the attached overlay is
	 * released and removed when a ButtonTarget2D has been created, or only the overlay fields are
	 * reset, and in both cases onResume re-enables detection.
	 */
	private void setDetectionMode() {		
    	if (button_target_non_auto_dismiss) {
    		setDismissOverlay(false);
    		resumeDetectionOnResume = false;
    	} else {
    		if (currentOverlay != null && buttonTarget2d != null) {
    			
    			if (currentOverlay instanceof AROverlayFrameLayout) {
					((AROverlayFrameLayout) currentOverlay).release();
				}
    			
    			
    			ViewGroup vg = (ViewGroup)(currentOverlay.getParent());
    			vg.removeView(currentOverlay);
    			setDismissOverlay(true);
				currentOverlay = null;
				
				resumeDetectionOnResume = true;
				overlayExists = false;
    		}
    		else{
				currentOverlay = null;
				overlayExists = false;
				resumeDetectionOnResume = true;
				setDismissOverlay(true);
    		}
    	}		
	}
	/**
	 * Runs QCAR.init repeatedly off the UI thread while holding mShutdownLock. On success,
	 * onPostExecute advances to APPSTATUS_INIT_TRACKER.
	 */
	private class InitQCARTask extends AsyncTask<Void, Integer, Boolean>
    {
        // Initialize with invalid value:
        private int mProgressValue = -1;
        
        
        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Prevent the onDestroy() method to overlap with initialization:
            synchronized (mShutdownLock)
            {
                QCAR.setInitParameters(ARViewActivity.this, mQCARFlags);
                
                do
                {
                    // QCAR.init() blocks until an initialization step is
                    // complete, then it proceeds to the next step and reports
                    // progress in percents (0 ... 100%).
                    // If QCAR.init() returns -1, it indicates an error.
                    // Initialization is done when progress has reached 100%.
                    mProgressValue = QCAR.init();
                    
                    // Publish the progress value:
                    publishProgress(mProgressValue);
                    
                    // We check whether the task has been canceled in the
                    // meantime (by calling AsyncTask.cancel(true)).
                    // and bail out if it has, thus stopping this thread.
                    // This is necessary as the AsyncTask will run to completion
                    // regardless of the status of the component that
                    // started is.
                } while (!isCancelled() && mProgressValue >= 0
                    && mProgressValue < 100);
                
                // A successful init ends at 100. A loop cancelled at, say, 40 would also give
                // true, but a cancelled AsyncTask calls onCancelled rather than onPostExecute, so
                // the chain does not advance.
                return (mProgressValue > 0);
            }
        }
        
        @Override
        protected void onProgressUpdate(Integer... values)
        {
        }
        
        @Override
        protected void onPostExecute(Boolean result)
        {
            // Done initializing QCAR, proceed to next application
            // initialization status:
            
            if (result)
            {
                ARLog.d("InitQCARTask::onPostExecute: QCAR " + "initialization successful");
                
                updateApplicationStatus(APPSTATUS_INIT_TRACKER);
            }
            else
            {
            	ARLog.d("InitQCARTask::onPostExecute: QCAR initialization failed");
            	
                AlertDialog dialogError = new AlertDialog.Builder(ARViewActivity.this).create();
                
                dialogError.setButton("Close", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    	ARLog.d("Don't exit, see what will happen.");
                        System.exit(1);
                    }
                });
                
                String logMessage;
                
                // -2 is reported as an unsupported device; any other value is logged with the raw
                // code and the current status.
                if (mProgressValue == -2) {
                    logMessage =
                        "Failed to initialize AR engine because this device" +
                        " is not supported.";
                } else {
                    logMessage =
                        "Failed to initialize AR engine. Error: [" +
                        mProgressValue + "], AppStatus: [" + mAppStatus + "]";
                }
                
                ARLog.e("InitQCARTask::onPostExecute: " + logMessage
                    + " Exiting.");

                
                needToExit=true;
               /* A needToExit is used to perform exit because onPostExecute()
                * is processed when application is on foreground, so it could exit
                * completely. The onWindowFocusedChanged() method will be called whenever 
                * activity gain/lost focus, and if needToExit is true it will perform exit
                * operation.
                */
            }
        }
    }
    
    
	// An async task to load the tracker data asynchronously.
    private class LoadTrackerTask extends AsyncTask<Void, Integer, Boolean>
    {
        /**
         * Loads the tracker XML at trackerPath while holding mShutdownLock, so it cannot overlap
         * onDestroy's teardown.
         */
        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Prevent the onDestroy() method to overlap:
            synchronized (mShutdownLock)
            {
            	Log.d("AiRpass", "load pattern data");
            	
                // Load the tracker data set:
                return (loadTrackerData(trackerPath) > 0);
            }
        }
        
        @Override
        protected void onPostExecute(Boolean result)
        {
            ARLog.d("LoadTrackerTask::onPostExecute: execution "
                + (result ? "successful" : "failed"));
            
            // A positive native result moves the chain to INITED. Anything else shows a dialog
            // whose Close button ends the process with status 1.
            if (result)
            {
                // Done loading the tracker, update application status:
                updateApplicationStatus(APPSTATUS_INITED);
            }
            else
            {
                // Create dialog box for display error:
                AlertDialog dialogError = new AlertDialog.Builder(ARViewActivity.this).create();

                
                dialogError.setButton("Close", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // On button click exit the application:
                        System.exit(1);
                    }
                });
                
                dialogError.setMessage("Failed to load tracker data.");
                
                dialogError.show();
            }
        }
    }
    
    /**
     * Implemented in the library loaded in the static block. Calling any of these methods before
     * that load has succeeded throws UnsatisfiedLinkError.
     */
    public native int getOpenGlEsVersionNative();
    private native void initApplicationNative(int width, int height);
    private native void setActivityPortraitMode(boolean isPortrait);
    private native void setProjectionMatrix();
    private native boolean activateFlash(boolean flash);
    private native boolean autofocus();
    private native void restoreCameraSettings();
    private native void startCamera();
    private native void stopCamera();
    private native void setCloudCredential(String username, String password);
    public native void destroyTrackerData();
	public native int loadTrackerData(String dataFilePath);
	public native void onQCARInitializedNative();
	public native void deinitTracker();
	private native void deinitApplicationNative();
	public native int  initTracker();
	public native void sayHello(String name);
	/**
	 * Receives the material folder and the raw target.json text that initializeTrackables read.
	 */
	private native boolean initializeDisplayTargets(String materialBase, String materialInfo);
	/**
	 * onSingleTapConfirmed treats a result of -1 or below as no button touched, and any other
	 * value as an index into the target's buttons.
	 */
	private native int handleButtonTargetTouches(String targetName, float touchX, float touchY);
	private native boolean isTapOnScreenInsideTarget(String targetName, float touchX, float touchY);
	public native void setDeviceDPIScaleFactor(final float scaleFactor);
	
}
