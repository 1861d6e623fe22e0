/*
 * Runs the AR camera view frame by frame: it decides which DisplayTarget is the current one,
 * starts its music, video and textures, asks the ARViewActivity to show that target's UI, draws a
 * jPCT world over the frame drawn by native code, and clears state for targets that lose tracking.
 * The GL thread calls onSurfaceCreated, then onSurfaceChanged (which builds the world and frame
 * buffer), then onDrawFrame on every frame. The frame loop shares currentDetectedTarget,
 * targetLocked, exclusiveVideoPlayback and trackedTargets, which holds the names already reported
 * as detected to the feedback client. savePNG() only requests a screenshot; the next frame
 * captures it and an AsyncTask writes the file off the GL thread.
 */
package tw.net.quavalin.airpass.ar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.Time;

import com.qualcomm.QCAR.QCAR;
import com.threed.jpct.Camera;
import com.threed.jpct.FrameBuffer;
import com.threed.jpct.Light;
import com.threed.jpct.Matrix;
import com.threed.jpct.Virtualizer;
import com.threed.jpct.World;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

import tw.net.quavalin.gaea.feedback.client.FeedbackClient;
import tw.net.quavalin.gaea.feedback.pojo.FeedbackLog;

// The renderer class for AR View
public class ARViewRenderer extends Activity implements GLSurfaceView.Renderer{

	/**
	 * onDrawFrame returns at once while this is false, so nothing is drawn or updated until
	 * another caller sets it.
	 */
	public boolean mIsActive = false;
	/**
	 * Number of empty OES texture slots given to the Virtualizer in the constructor.
	 */
	private static final int EMPTY_OES_TEXTURE_NUM = 50;
	
	// Rendering targets
	private HashMap<String, DisplayTarget> renderTargets;
	private Point videoSize;
	/**
	 * Used as a feedback tag and also as the signal that makes feedbackWhenDetected remove a name
	 * from trackedTargets instead of adding it.
	 */
	private static final String USER_TARGET_LOST = "USER_TARGET_LOST";
	
	// Texture coordinate transformation (i.e. mapping of the OpenGL primitives
	// to the video texture)
	private float[][] mTexCoordTransformationMatrix = null;
	
	// list of media we're going to play, the helper object for video playback,
	// the current state of the players, our OpenGL texture handles, etc.
	private VideoPlayerHelper[] mVideoPlayerHelper = null;
	private String[] mMovieName = null;
	private VideoPlayerHelper.MEDIA_TYPE[] mCanRequestType = null;
	private int[] mSeekPosition = null;
	private boolean[] mShouldPlayImmediately = null;
	private long[] mLostTrackingSince = null;
	private boolean[] mLoadRequested = null;
	
	// When we want to save a screenshot, we set this to true so the screenshot
	// will be saved during next frame.
	private boolean needToTakeScreenShot = false;
	/**
	 * Recorded in onSurfaceChanged and used as the full-surface region for screenshots.
	 */
	private int surfaceWidth, surfaceHeight;
	
	/**
	 * Screenshots go to this folder under the public pictures directory when an SD card is
	 * present; saveToInternal uses an app directory instead.
	 */
	private String photoBasePath = Environment.getExternalStoragePublicDirectory(
			Environment.DIRECTORY_PICTURES) + File.separator + "airpass";
	
	private boolean detectionPause = false;
	
	/**
	 * Maps a target name to the last "detected" tag sent for it. A name's presence means a
	 * matching USER_TARGET_LOST report is still owed, which is sent when the target is lost or the
	 * surface is recreated.
	 */
	private HashMap<String, String> trackedTargets = 
			new HashMap<String, String>();
	
	// Some of the UI is available only when target is locked
	private boolean targetLocked = false;
	
	/**
	 * The target that owns music, texture loading and the lock; null when nothing is selected.
	 * lockTarget dereferences it, so it must be non-null when a lock is taken.
	 */
	private DisplayTarget currentDetectedTarget;
	private ARViewActivity activity;
	/**
	 * When true, a locked video target keeps its share button and keeps playing after tracking is
	 * lost.
	 */
	private boolean exclusiveVideoPlayback = false;
	private boolean firstRendering = true;
	
	/**
	 * Names have one-second resolution, so two screenshots within the same second get the same
	 * file name and the later one replaces the earlier file.
	 */
	private static SimpleDateFormat ImageDate = new SimpleDateFormat(
			"yyyy-MM-dd-HH-mm-ss");

	/**
	 * Keeps a reference to the caller's target map, so deinit clears the caller's map as well, and
	 * installs a shared static Virtualizer on ObjectHandler.
	 */
	public ARViewRenderer(HashMap<String, DisplayTarget> displayTargets, ARViewActivity activity) {
		
		renderTargets = displayTargets;
		this.activity = activity;
		ObjectHandler.virtualizer = new Virtualizer(EMPTY_OES_TEXTURE_NUM);
		ObjectHandler.virtualizer.setContext(activity);
	}
	
	public DisplayTarget getCurrentDetectedTarget() {
		return currentDetectedTarget;
	}
	
	protected ARViewActivity getActivity() {
		return this.activity;
	}

	//a hack to save videoplayerhelper
	public void setVideoPlayerHelper(int target, VideoPlayerHelper newVideoPlayerHelper)
	{
		// Set the VideoPlayer Helper
		mVideoPlayerHelper[target] = newVideoPlayerHelper;
	}

	/**
	 * Returns null when deinit has cleared the map, when the target name is unknown or when the
	 * target has no texture by that name.
	 */
	public Texture getTexture(String targetName, String textureName) {
		if(renderTargets!=null) {
			DisplayTarget target = renderTargets.get(targetName);
			if(target!=null) {
				Texture texture = target.getTexture(textureName);
				if(texture!=null) {
					return texture;
				}
			}
		}
		return null;
	}
	
	public void initializeTargetTextures(String targetName) {
		if(renderTargets!=null) {
			DisplayTarget target = renderTargets.get(targetName);
			if(target!=null) {
				target.initializeTextures();
			}
		}
	}
	
	/**
	 * Calling it again while locked does nothing. The share button is hidden first if it was
	 * already flagged as in front, then shown again, so it ends up added exactly once and on top.
	 */
	private void lockTarget() {
		if(!targetLocked) {
			setTargetLocked();
			targetLocked = true;
			if(currentDetectedTarget.hasShareBtn()&&(!currentDetectedTarget.isShareBtnAdd())) {
				if(currentDetectedTarget.hasShareBtnInFront()) {
					// it is added to wrong place
					activity.hideShareButton(currentDetectedTarget);
					currentDetectedTarget.setShareBtnInFront(false);
				}
				activity.showShareButton(currentDetectedTarget);
				currentDetectedTarget.setShareBtnInFront(true);
				currentDetectedTarget.setShareBtnStatus(true);
			}
		}
	}
	
	/**
	 * Shares the instance lock with onDrawFrame, so it cannot run in the middle of a frame. It
	 * hides the share button, then drops the current target.
	 */
	protected synchronized void unlockTarget() {
		if(targetLocked) {
			setTargetUnlocked();
			targetLocked = false;
			if(currentDetectedTarget.hasShareBtn()&&currentDetectedTarget.isShareBtnAdd()) {
				activity.hideShareButton(currentDetectedTarget);
				currentDetectedTarget.setShareBtnStatus(false);
			}
			currentDetectedTarget = null;
		}
	}
	
	/**
	 * Main thread has to remove target from the views.
	 */
	protected void unlockTargetAsync() {
		// Unlike unlockTarget, this runs even when no lock is held and touches no views, so the GL
		// thread can call it. Any share button is left for the main thread to remove.
		setTargetUnlocked();
		targetLocked = false;
		currentDetectedTarget = null;
	}
	
	protected boolean isTargetLocked() {
		return targetLocked;
	}
	
	/**
	 * If this is set, other target detection will be suspended during video
	 * playback.
	 */
	protected void setExclusiveVideoPlayback(boolean enabled) {
		this.exclusiveVideoPlayback = enabled;
	}

	// Called when the surface is created or recreated.
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// The GL context is new here, so every texture handle from the old surface is gone.
		ARLog.d("OpenGL Surface is created.");
		
		//get GL on the right thread
		initRendering();
		QCAR.onSurfaceCreated();
		
		//Reset textures of all targets
		Collection<DisplayTarget> targets = renderTargets.values();
		Iterator<DisplayTarget> iter = targets.iterator();
		while (iter.hasNext()) {
			DisplayTarget target = iter.next();
			target.setTextureStatus(DisplayTarget.TextureStatus.UNINIT);
			if(trackedTargets.containsKey(target.getTargetName())) {
				target.resetTracked();
				feedbackWhenDetected(target, USER_TARGET_LOST);
			}
			destroyTextures(target.getTargetName());
			// Video targets need a new video surface bound to the new context.
			if(target.getTargetType()==DisplayTargetType.LOCAL_MOVIE ||
					target.getTargetType()==DisplayTargetType.MOVIE_PLAYLIST ||
					target.getTargetType()==DisplayTargetType.MOVIE_STREAMING ||
					target.getTargetType()==DisplayTargetType.HTTP_MOVIE_STREAMING) {
				target.setupVideoSurface();
			}
		}
		// Clears the native side's record of tracked targets, to match the resets above.
		resetTargetTrackingStatus();
		
		//Remove loading splash
		activity.removeLoadingSplash();
		System.gc();
	}
	public World getWorld() {
		return this.world;
	}
	public Light getLight() {
		return this.sun;
	}

	// Called when the surface changed size.
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Kept so a later screenshot can read the whole surface.
		surfaceWidth = width;
		surfaceHeight = height;
		// Call function to update rendering when render surface
		// parameters have changed:
		
		updateRendering(width, height);
		// Call QCAR function to handle render surface size changes:
		QCAR.onSurfaceChanged(width, height);
		
		// Set up the 3D world and frame buffer
		initializeModelWorld(width, height);
	}

	public void setVideoSize(int sizeX, int sizeY) {
		videoSize = new Point(sizeX, sizeY);
	}

	private Camera camera;
	private float[] modelViewMatrix = new float[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private float FOV,FOVY;
	/**
	 * Rebuilds the world, light and camera on every size change and disposes of the old frame
	 * buffer first. Objects added to the previous world are not carried over. The buffer's axes
	 * follow the requested orientation: for width 1080 and height 1920, portrait gives 1080x1920
	 * and any other orientation gives 1920x1080.
	 */
	private void initializeModelWorld(int width, int height) {
		world = new World();
		world.setAmbientLight(100, 100, 100);

		// Near plane 2 and far plane 20000; geometry outside this depth range is clipped.
		world.setClippingPlanes(2f, 20000f);
		sun = new Light(world);
		sun.enable();
		sun.setIntensity(255, 255, 255);
		sun.setAttenuation(-1);
		camera = world.getCamera();

		if(renderFrameBuffer!=null) {
			renderFrameBuffer.dispose();
		}
		if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			renderFrameBuffer = new FrameBuffer(width,height);
		} else {
			renderFrameBuffer = new FrameBuffer(height,width);
		}
	}
	private World world;
	private Light sun;

	// ModelViewmatrix from QCAR
	public void updateModelviewMatrix(float[] mat) {
		modelViewMatrix = mat;
	}
	public void setFOV(float fov) {
		FOV = fov;
	}
	public void setFOVY(float fovy) {
		FOVY = fovy;
	}
	/**
	 * Does nothing until onSurfaceChanged has created the camera. In portrait the tracked pose is
	 * turned by -90 degrees around Z and the two fields of view are swapped. For example, FOV 60
	 * and FOVY 45 give camera FOV 45 and Y FOV 60 in portrait, and 60 and 45 otherwise.
	 */
	public void updateCamera(){
		if(camera!=null) {
			Matrix m = new Matrix();
			m.setDump(modelViewMatrix);
			if(activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				m.rotateZ(-0.5f*(float)Math.PI);
				camera.setFOV(FOVY);
				camera.setYFOV(FOV);
			}
			else {
				camera.setFOV(FOV);
				camera.setYFOV(FOVY);
			}
			camera.setBack(m);
		}
	}
	
	/**
	 * Leaves renderTargets null, and onDrawFrame and onSurfaceCreated dereference it, so neither
	 * may run after this.
	 */
	public void deinit() {
		if(renderTargets!=null) {
			renderTargets.clear();
			renderTargets = null;
		}
	}
	
	/**
	 * Only raises a flag. glReadPixels needs the GL context, so the capture happens at the end of
	 * the next onDrawFrame on the GL thread.
	 */
	public void savePNG() {
		needToTakeScreenShot = true;
	}
	
	private String getImageFileNme() {
		String imageDate = ImageDate.format(new Date());
		String imageFileName = imageDate + ".png";
		return imageFileName;
	}
	
	/**
	 * Rotates 90 degrees clockwise, so the result has the source's width and height swapped.
	 */
	private Bitmap rotateBitmap(Bitmap sourceBitmap) {
		android.graphics.Matrix matrix = new android.graphics.Matrix(); 
		matrix.postRotate(90); 
		Bitmap targetBitmap = Bitmap.createBitmap(
				sourceBitmap, 
				0, 0, 
				sourceBitmap.getWidth(), sourceBitmap.getHeight(), 
				matrix, 
				true);
		return targetBitmap;
	}
	
	/**
	 * Reads the pixels on the GL thread, then hands the bitmap to the task so that compressing and
	 * writing happen in the background.
	 */
	public void savePNG(int x, int y, int w, int h, GL10 gl) {
		Bitmap bmp = savePixels(x, y, w, h, gl);
        new ScreenShotAsyncTask().execute(bmp);
	}
	
@SuppressLint("WorldReadableFiles")
private class ScreenShotAsyncTask extends AsyncTask<Bitmap, Integer, Boolean> {
    	/**
    	 * Created in onPostExecute; dismissDialog closes it once the three-second delay ends.
    	 */
    	private AlertDialog dialog = null;
    	private Runnable dismissDialog = new Runnable() {
    		@Override
			public void run() {
				dialog.dismiss();
			}
    	};
    	
    	/**
    	 * Returns false only if the stream cannot be opened. Failures in createNewFile, flush or
    	 * close mark the save as failed but let it go on. The media scanner runs in every case,
    	 * even after a failure, and mkdir creates only the last folder level.
    	 */
    	private boolean saveToExternal(Bitmap bmp) {
    		boolean success = true;
    		File folder = new File(photoBasePath);
    		if(!folder.exists()) {
				folder.mkdir();
			}
			File file = new File(folder, getImageFileNme());
			try {
				try {
					file.createNewFile();
				} catch (IOException e1) {
					e1.printStackTrace();
					success = false;
				}
				
				FileOutputStream fos = new FileOutputStream(file);
				bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
					success = false;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				ARLog.d("Scan : file not found");
				return false;
			}
			finally {
				new SingleMediaScanner(activity, file);
			}
			return success;
    	}
    	
    	private boolean saveToInternal(Bitmap bmp) {
    		boolean success = true;
    		// The folder is opened world-readable and setReadable(true, false) below gives read
    		// access to every user, so the scanner can reach the file.
    		File folder = activity.getDir("airpass", MODE_WORLD_READABLE);
			File file = new File(folder, getImageFileNme());
			try {
				try {
					file.createNewFile();
				} catch (IOException e1) {
					e1.printStackTrace();
					success = false;
				}
				
				FileOutputStream fos = new FileOutputStream(file);
				bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
					success = false;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				ARLog.d("Scan : file not found");
				return false;
			}
			finally {
				file.setReadable(true, false);
				new SingleMediaScanner(activity, file);
			}
			return success;    	}
    	
		@Override
		protected Boolean doInBackground(Bitmap... params) {
			// Only the first bitmap is used. It is recycled after saving, so the caller must not
			// touch it afterwards.
			Bitmap bmp = params[0];
			boolean success;
			if(AiRpassManagement.hasSDCard()) {
				success = saveToExternal(bmp);
			}
			else {
				success = saveToInternal(bmp);
			}
			if(bmp!=null) {
				bmp.recycle();
			}
			return success;
		}
		@Override
	    public void onPostExecute(Boolean result) {
    		dialog = new AlertDialog.Builder(activity).create();
			if (result) {
				dialog.setTitle("拍攝照片");
				dialog.setMessage("照片已存至相簿");
			} else {
				dialog.setTitle("拍攝照片");
				dialog.setMessage("照片儲存失敗");
			}
			if(!activity.isPaused()) {
				ARLog.d("Scan showing dialog");
				dialog.show();
				Handler dismissHandler = new Handler();
				dismissHandler.postDelayed(dismissDialog, 3000);
			}
    	}
	}
	
/**
 * Prepares a target's texture data off the GL thread. The GL upload waits until onDrawFrame sees
 * DATA_READY and calls initTextures.
 */
private class TextureLoader extends Thread {
		
		private DisplayTarget target;
		
		
		public TextureLoader(DisplayTarget target) {
			this.target = target;
		}
		@Override
		public void run() {
			target.initializeTextures();
		}
	}
	
	/**
	 * Reads rows from 0 up to y+h starting at the bottom, then flips them vertically, because GL's
	 * origin is bottom-left. Each RGBA pixel read into an int on a little-endian device has red
	 * and blue swapped. For example, red 0x12, green 0x34, blue 0x56 and opaque alpha read as
	 * 0xFF563412 and become ARGB 0xFF123456.
	 */
	public Bitmap savePixels(int x, int y, int w, int h, GL10 gl) {
		int b[]=new int[(y + h) * w];
		int bt[]=new int[w * h];
		IntBuffer ib=IntBuffer.wrap(b);
		ib.position(0);
		gl.glReadPixels(x, 0, w, y+h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
		//remember, that OpenGL bitmap is incompatible with Android bitmap
		//and so, some correction need.       
		for(int i=0; i<h; i++){           
		    for(int j=0; j<w; j++){
		        int pix=b[i*w+j];
		        int pb=(pix>>16)&0xff;
		        int pr=(pix<<16)&0x00ff0000;
		        int argbPixel=(pix&0xff00ff00) | pr | pb;
		        bt[(h-i-1)*w+j]=argbPixel;
		    }
		}
		// Create a Bitmap from the corrected pixels
		Bitmap sb=Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);
        return sb;
	}
	
	private FrameBuffer renderFrameBuffer = null;
	public void stopCurrentTarget() {
		if(targetLocked) {
			unlockTarget();
		}
	}
	
	public void stopCurrentTargetMusic() {
		if(currentDetectedTarget!=null) {
			currentDetectedTarget.stopMusic(this.activity.airpassService);
		}
	}
	/**
	 * Shares the lock with unlockTarget. A frame has four steps: update each target and choose the
	 * current one, draw the background and the 3D world, age out lost targets, then apply the
	 * exclusive video rule.
	 */
	public synchronized void onDrawFrame(GL10 gl) {
		if (!mIsActive) return;
		Collection<DisplayTarget> targets = renderTargets.values();
		Iterator<DisplayTarget> iter = targets.iterator();
		while (iter.hasNext()) {
			DisplayTarget target = iter.next();
			DisplayTargetType type = target.getTargetType();
			if(type==DisplayTargetType.LOCAL_MOVIE
					||type==DisplayTargetType.MOVIE_PLAYLIST
					||type==DisplayTargetType.MOVIE_STREAMING
					||type==DisplayTargetType.HTTP_MOVIE_STREAMING) {
				// Each video target loads while tracked, takes a new frame only while PLAYING, and
				// passes its player state to the target on every frame. An exception is printed so
				// that one bad frame does not stop the loop.
				VideoPlayerHelper playerHelper = target.getVideoPlayerHelper();
				if(target.isTracking()) {
					target.loadVideo();
				}
				if(playerHelper.isPlayableOnTexture()) {
					try {
						if(playerHelper.getStatus()==VideoPlayerHelper.MEDIA_STATE.PLAYING) {
							playerHelper.updateVideoData();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					target.setVideoDimensions();
				}
				target.setVideoStatus(playerHelper.getStatus().getNumericType());
			}
			if(target.isTracking()) {
				// if target is locked and it is not the current target,
				// do nothing on it
				if(targetLocked &&
						(target!=currentDetectedTarget)) {
					continue;
				}
				if(targetLocked 
						&& target==currentDetectedTarget 
						&&(type==DisplayTargetType.LOCAL_MOVIE
						||type==DisplayTargetType.MOVIE_PLAYLIST
						||type==DisplayTargetType.MOVIE_STREAMING
						||type==DisplayTargetType.HTTP_MOVIE_STREAMING)) {
					currentDetectedTarget.setVideoDimensions();
				}
				// Runs once each time a target starts being tracked. It stops the previous
				// target's music, drops any lock, adopts this target, starts its music and mutes
				// the view's background music for muted, streaming and local movie targets. It
				// then sends the detected report, starts texture loading only from UNINIT, and
				// marks the target so this runs only once.
				if(!target.isTracked()) {
					//stop previously playing music
					if(target!=currentDetectedTarget&&currentDetectedTarget!=null) {
						currentDetectedTarget.stopMusic(this.activity.airpassService);
					}
					unlockTargetAsync();
					currentDetectedTarget = target;
					AiRpassManagement.setCurrentDetectedTarget(target);
					ARLog.d("Current Detected Target's music is starting!!");
					currentDetectedTarget.startMusic(this.activity.airpassService);
					if(currentDetectedTarget.isMuteBackgroundMusic()
							|| currentDetectedTarget.getTargetType() == DisplayTargetType.MOVIE_STREAMING	
							|| currentDetectedTarget.getTargetType() == DisplayTargetType.HTTP_MOVIE_STREAMING
							|| currentDetectedTarget.getTargetType() == DisplayTargetType.LOCAL_MOVIE) {
						this.activity.airpassService.stopARViewMusic();
					}
					feedbackWhenDetected(target, null);
					if(currentDetectedTarget.getTextureStatus()==DisplayTarget.TextureStatus.UNINIT) {
						currentDetectedTarget.setTextureStatus(DisplayTarget.TextureStatus.DATA_INITING);
						TextureLoader loader = new TextureLoader(currentDetectedTarget);
						loader.start();
					}
					target.setTracked();
				}
				else if(currentDetectedTarget==null) {
					currentDetectedTarget = target;
				}
				// The texture upload has to happen here on the GL thread, after the loader thread
				// has prepared the data.
				if(currentDetectedTarget.getTextureStatus()==DisplayTarget.TextureStatus.DATA_READY) {
					initTextures(currentDetectedTarget.getTargetName());
					currentDetectedTarget.setTextureStatus(DisplayTarget.TextureStatus.TEXTURE_READY);
				}
				// From here the branches choose by the current target's type.
				type = currentDetectedTarget.getTargetType();
				// add object for all interested targets
				if(type==DisplayTargetType.MODEL3D) {
					// The model is loaded on the UI thread. isObjectAdded stops it from being
					// loaded again once it is in the world.
					if(!currentDetectedTarget.isObjectAdded()) {
						final DisplayTarget modelTarget = currentDetectedTarget;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								modelTarget.loadObject(new ObjectHandler(ARViewRenderer.this, modelTarget));
							}
						});
					}
				} else if(type==DisplayTargetType.REMOTE_MUSIC_PLAYLIST) {
					// Each 2D panel type pauses detection, which also drops any lock, before
					// asking the activity to show the panel.
					setTargetDetection(false);
					activity.displayMusicPlayer(target);
				} else if(type==DisplayTargetType.PHOTOGALLERY) {
					setTargetDetection(false);
					activity.displayPhotoGallery(target);
				} else if(type==DisplayTargetType.PHOTOFRAME) {
					setTargetDetection(false);
					activity.displayPhotoFrame(target);
				} else if(type==DisplayTargetType.QUESTION) {
					setTargetDetection(false);
					activity.displayQuestionaire(target);
				} else if (type==DisplayTargetType.QUESTION_INTRO) {
					setTargetDetection(false);
					activity.displayQuestionIntro(target);
				} else if(type==DisplayTargetType.CALENDAR) {
					setTargetDetection(false);
					activity.displayCalendar(target);
				} else if(type==DisplayTargetType.BUTTON_TARGET_2D) {
					setTargetDetection(false);
					activity.displayButtonTarget2D(target);
				} else if(type==DisplayTargetType.BUTTON_TARGET) {
					// The value is in seconds and falls back to 2000 ms if it cannot be read as an
					// int. For example, 3 gives 3000 ms: once the target has been tracked for more
					// than 3000 ms, detection pauses and the view switches to a web view.
					JSONObject trackable = target.getTrackable();
					if(trackable.has("auto_switch_in_sec")) {
						int waitInMills = 2000;
						try {
							waitInMills = trackable.getInt("auto_switch_in_sec") * 1000;
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Time now = new Time();
						now.setToNow();
						long nowInMills = now.toMillis(false);
						long trackedTime = target.getTrackedTime();
						if(trackedTime>0 && nowInMills - trackedTime > waitInMills) {
							setTargetDetection(false);
							ARLog.d("Time to switch: now - " + nowInMills + ", tracked : " + trackedTime);
							activity.switchView(target, ViewType.WebView);
						}
					}
				}
				//common ui display
				if(target.hasBoard()) {
					activity.displayBoard(target);
				}
				if(target.hasRelatedList()) {
					activity.displayRelatedList(target);
				}
				// Uses the same hide-then-show order as lockTarget, so the button is added once
				// and on top.
				if(target.hasShareBtn()&&(!target.isShareBtnAdd())) {
					if(target.hasShareBtnInFront()) {
						// it is added to wrong place
						activity.hideShareButton(target);
						target.setShareBtnInFront(false);
					}
					activity.showShareButton(target);
					target.setShareBtnInFront(true);
					target.setShareBtnStatus(true);
				}
			}
		}
		// Render video background and retrieve tracking state
		 renderFrame();
		 updateCamera();
		 // The world is null until onSurfaceChanged has run. Depth testing is on only for the jPCT
		 // pass.
		 if(world!=null) {
			 enableDepthTest();
			 world.renderScene(renderFrameBuffer);
			 world.draw(renderFrameBuffer);
			 renderFrameBuffer.display();
			 disableDepthTest();
		 }
		 // Taken after the 3D pass, so the screenshot includes the models.
		 if(needToTakeScreenShot) {
			 needToTakeScreenShot = false;
			 savePNG(0, 0, surfaceWidth, surfaceHeight, gl);
		 }
		// lostTrackingSince is -1 while a target is tracked. The first lost frame only records the
		// time. After 50 ms the share button is hidden and a model is removed; after 2000 ms video
		// is paused and unloaded and the lost report is sent. For example, lost at 1000 gives
		// hiding at 1051 or later and unloading at 3001 or later.
		iter = targets.iterator();
		while (iter.hasNext()) {
			DisplayTarget target = iter.next();
			if(target.isTracking()) {
				target.lostTrackingSince = -1L;
			} else {
				if(target.lostTrackingSince < 0)
					target.lostTrackingSince = SystemClock.uptimeMillis();
				else {
					if(SystemClock.uptimeMillis() - target.lostTrackingSince > 50) {
						//Hide share button if it is showing something
						if(target.hasShareBtn()&&target.isShareBtnAdd()) {
							// Skipped only when exclusive mode is on, a lock is held and this is
							// the locked target, so an exclusively playing video keeps its button.
							if(!exclusiveVideoPlayback || (!targetLocked || target!=currentDetectedTarget)) {
								activity.hideShareButton(target);
								target.setShareBtnStatus(false);
							}
						}
						// remove the objects here
						if(target.getTargetType()==DisplayTargetType.MODEL3D 
								&& target.getModelObject()!=null&&target.isObjectAdded()) {
							if(world!=null) {
								try {
									world.removeObject(target.getModelObject());
									target.setObjectAdded(false);
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
					// Up to two seconds
					if(SystemClock.uptimeMillis() - target.lostTrackingSince > 2000) {
						// Applies the same exclusive exception to pausing and unloading video.
						if((target.getTargetType()==DisplayTargetType.LOCAL_MOVIE ||
								target.getTargetType()==DisplayTargetType.MOVIE_PLAYLIST ||
								target.getTargetType()==DisplayTargetType.MOVIE_STREAMING ||
								target.getTargetType()==DisplayTargetType.HTTP_MOVIE_STREAMING) &&
								(!exclusiveVideoPlayback || (!targetLocked || currentDetectedTarget!=target))
								&& (target.getVideoPlayerHelper()!=null)) {
							target.getVideoPlayerHelper().pause();
							target.unloadVideo();
						}
						// The lost report is sent only once, because feedbackWhenDetected removes
						// the name from the map.
						if(trackedTargets.containsKey(target.getTargetName())) {
							target.resetTracked();
							feedbackWhenDetected(target, USER_TARGET_LOST);
						}
					}
				}
			}
		}
		// In exclusive mode, keep the video target locked while it plays
		// and release it once it has reached its end.
		if(getDetectedTargetNumber()<=0 && exclusiveVideoPlayback && currentDetectedTarget!=null) {
			// Playlists are not included here. lockTarget does nothing while already locked, so
			// calling it on every frame during playback is harmless.
			DisplayTargetType targetType = currentDetectedTarget.getTargetType();
			if(targetType==DisplayTargetType.MOVIE_STREAMING
					||targetType==DisplayTargetType.LOCAL_MOVIE
					||targetType==DisplayTargetType.HTTP_MOVIE_STREAMING) {
				if(currentDetectedTarget.getVideoPlayerHelper().getStatus()==VideoPlayerHelper.MEDIA_STATE.PLAYING){
					lockTarget();
				}
				else if(currentDetectedTarget.getVideoPlayerHelper().getStatus()==VideoPlayerHelper.MEDIA_STATE.REACHED_END) {
					unlockTargetAsync();
				}
			}
		}
	}
	
	/**
	 * Sends a feedback log for a detected or lost target.
	 */
	protected void feedbackWhenDetected(DisplayTarget target, String overrideTag) {
		// Picks a tag from the target type unless an override is given. Types without their own
		// entry, such as CALENDAR, get USER_UNKNOWN_TYPE_DETECTED. A lost tag removes the name
		// from trackedTargets and any other tag records it.
		FeedbackLog feedbackLog = new FeedbackLog();
		String targetName = target.getTargetName();
		String tag;
		if(overrideTag==null) {
			if(target.getTargetType()==DisplayTargetType.BUTTON_TARGET)
				tag = "USER_BUTTON_TARGET_DETECTED";
			else if(target.getTargetType()==DisplayTargetType.MOVIE_STREAMING)
				tag = "USER_MOVIE_STREAMING_DETECTED";
			else if(target.getTargetType()==DisplayTargetType.REMOTE_MUSIC_PLAYLIST)
				tag = "USER_MUSIC_PLAYER_DETECTED";
			else if(target.getTargetType()==DisplayTargetType.YOUTUBE)
				tag = "USER_YOUTUBE_DETECTED";
			else if(target.getTargetType()==DisplayTargetType.MODEL3D)
				tag = "USER_MODEL3D_DETECTED";
			else if(target.getTargetType()==DisplayTargetType.HTTP_MOVIE_STREAMING)
				tag = "USER_HTTP_MOVIE_STREAMING_DETECTED";
			else if(target.getTargetType()==DisplayTargetType.WEBVIEW)
				tag = "USER_WEBVIEW_DETECTED";
			else if(target.getTargetType()==DisplayTargetType.LOCAL_MOVIE)
				tag = "USER_LOCAL_MOVIE_DETECTED";
			else if(target.getTargetType()==DisplayTargetType.MOVIE_PLAYLIST)
				tag = "USER_MOVIE_PLAYLIST_DETECTED";
			else if(target.getTargetType()==DisplayTargetType.PHOTOGALLERY)
				tag = "USER_PHOTOGALLERY_DETECTED";
			else if(target.getTargetType()==DisplayTargetType.PHOTOFRAME)
				tag = "USER_PHOTOFRAME_DETECTED";
			else if(target.getTargetType()==DisplayTargetType.QUESTION)
				tag = "USER_QUESTION_DETECTED";
			else if(target.getTargetType()==DisplayTargetType.BUTTON_TARGET_2D)
				tag = "USER_BUTTON_TARGET_2D_DETECTED";
			else if(target.getTargetType()==DisplayTargetType.QUESTION_INTRO)
				tag = "USER_QUESTION_INTRO_DETECTED";
			else
				tag = "USER_UNKNOWN_TYPE_DETECTED";
		} else {
			tag = overrideTag;
		}
			
		feedbackLog.setTag(tag);
		if(targetName != null) {
			feedbackLog.setMessage(generateTargetMessage(targetName, null).toString());
		}
		if(!tag.equals(USER_TARGET_LOST)) {
			trackedTargets.put(targetName, tag);
		}else {
			trackedTargets.remove(targetName);
		}
		// Sent through the ARVIEW scenario feedback client.
		FeedbackClient.getScenarioFeedbackClient("ARVIEW").feedback(feedbackLog);
	}
	/**
	 * Builds {"trackable":{"targetName":...,"url":...}}. feedbackWhenDetected passes a null url,
	 * so the url key is left out.
	 */
	private JSONObject generateTargetMessage(String targetName, String url) {
		JSONObject postMessage = new JSONObject();
		JSONObject nameObject = new JSONObject();
        try {
			nameObject.put("targetName", targetName);
			if(url!=null) {
				nameObject.put("url", url);
			}
            postMessage.put("trackable", nameObject);
		} catch (JSONException je) {
			je.printStackTrace();
		}
        return postMessage;
	}
	
	/**
	 * Native detection is paused or resumed, and the info button changes on the UI thread. Pausing
	 * also drops any lock, which lets a panel take over from the current target.
	 */
	public void setTargetDetection(boolean detectMode) {
    	if(detectMode) {
    		resumeDetection();
    		activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					InfoButton.setInfoButton(true);
				}
    		});
    	}
    	else {
    		pauseDetection();
    		activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					InfoButton.setInfoButton(false);
				}
    		});
    		if(targetLocked) {
    			unlockTarget();
    		}
    	}
    }
	
	// Native methods
	public native void initRendering();
	public native void updateRendering(int width, int height);
	public native void pauseDetection();
	public native void resumeDetection();
	private native void setTargetLocked();
	private native void setTargetUnlocked();
	private native void setStatus(int targetIndex, int i);
	/**
	 * When this returns zero, exclusive mode decides whether to keep the video target locked.
	 */
	private native int getDetectedTargetNumber();
	public native int getVideoTextureID(int targetIndex);
	public native void initTextures(String targetName);
	public native void destroyTextures(String targetName);
	public native void initEmptyOESTextures(int count);
	public native void setVideoDimensions(int targetIndex, float videoWidth,
			float videoHeight, float[] textureCoordMatrix);
	public native void renderFrame();
	public native void enableDepthTest();
	public native void disableDepthTest();
	private native void resetTargetTrackingStatus();
}
