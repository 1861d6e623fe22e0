/*
 * Shows a live preview from the front or back camera on a SurfaceView and chooses its preview and
 * picture sizes. The surface callbacks drive the camera's life: surfaceCreated opens the camera
 * that findCamera picks and attaches the holder, surfaceChanged sets flash, focus, rotation and
 * sizes and then starts the preview, and surfaceDestroyed stops and releases it.
 * setCameraSizeParameters looks for the largest preview that fits the rotated surface and has a
 * same-ratio picture size from getBestPictureSize, and falls back to setCameraParams when no such
 * pair exists. The resulting on-screen view size is posted to the caller's Handler.
 */
package tw.net.quavalin.airpass.ar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class PhotoFramePreviewSurface extends SurfaceView implements
		SurfaceHolder.Callback {

	private SurfaceHolder m_holder;
	private Camera m_camera;
	/**
	 * Filled in surfaceChanged and edited there and by setFlashMode before being written back with
	 * setParameters; it stays null until the first surfaceChanged with an open camera.
	 */
	private Parameters parameters; 
	private int cameraId = 0;
	private Context context;
	private CameraType type;
	private final String PHOTOFRAME = "PhotoFrame";
	private Handler handler;
	
	/**
	 * Preview sizes recorded by setCameraSizeParameters, keyed 0, 1, 2 in the order each became
	 * the new largest fit; the map is not cleared between calls, and keys restart at 0 each call,
	 * so a later call overwrites from the lowest key up.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, Size> cameraPreviewSizeMap = new HashMap<Integer, Size>();
	/**
	 * Maps each recorded preview size to the picture size that getBestPictureSize chose for it.
	 */
	private HashMap<Size, Size> cameraSizeMap = new HashMap<Size, Size>();
	
	/*初始化特效預覽的相機–*/
	public PhotoFramePreviewSurface(Context context, CameraType type, Handler handler) {
		super(context);

		Log.d("PhotoFrame", "MyCameraPreviewSurface, camera type : " + type);

		this.context = context;
		
		/*getHolder()獲取SurfaceHolder**/
		m_holder = this.getHolder();
		/*為SurfaceHolder設置Callback，從而監聽SurfaceHolder的一些狀態*/
		m_holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Registering this view as the callback is what makes the surface events below open,
		// configure and release the camera.
		m_holder.addCallback(this);
		
		this.type = type;
		// Receives one message per size choice, with the view width in arg1 and the view height in
		// arg2.
		this.handler = handler;
	
}

	// SurfaceView突發變化後呼叫此方法
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
		// No camera faces the requested way: there is nothing to configure.
		if (m_camera == null)
			return;
		// Parameters are re-read from the camera on each change, so edits made elsewhere survive
		// only if they were written back with setParameters.
		parameters = m_camera.getParameters();
		// 設定閃光燈
		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		// Set camera to auto-focus
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        // The preview is rotated to portrait, which is why the size code below compares a
        // preview's height with the surface width and its width with the surface height.
        m_camera.setDisplayOrientation(90);
        
        setCameraSizeParameters(width, height);

		/***
		 *  開啟預覽：
		 *  Call this method to turn camera preview on. If the camera 
		 *  is already running, this is a no-op.
		 * **/
		
        // 儲存此設定
		try {
			// A rejected parameter set is only logged; the preview still starts with the settings
			// the camera already had.
			m_camera.setParameters(parameters);
		}catch(RuntimeException e) {
			Log.d("PHOTOFRAME","PhotoFramePreviewSurface, setParameters failed!");
		}
		m_camera.startPreview();
	} 

	// surface創建時被呼叫
	@Override
	public void surfaceCreated(SurfaceHolder holder) {		
		
		// The camera opens only when the device reports a camera and one faces the requested way;
		// otherwise m_camera stays null and surfaceChanged returns at once.
		if (context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA)) {
		
			cameraId = findCamera(type);
			
			if(cameraId>=0) {
				m_camera = Camera.open(cameraId);
			}	
		}

		/***
		 * 設置正在別預覽的Surface對象。您必須在調用startPreview之前調用此方法這兩個舊的和新的
		 * Surface對象之間始終把將被交換。
		 * **/
		try {
			// The holder has to be attached before startPreview runs in surfaceChanged; an
			// IOException here is only printed.
			if (m_camera != null)
				m_camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 銷毀時
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (m_camera != null) {
			/** 
			 * Stop drawing preview frames to the surface
			 */
			m_camera.stopPreview();
			
			/**
			 * Disconnects and releases the Camera object resources.
			 * You must call this as soon as you're done with the Camera object.
			 */
			m_camera.release();
			// Nulling the reference makes releaseCamera and later callbacks skip a second stop and
			// release.
			m_camera = null;
		}
	}
	
	/**
	 * Returns the index of the first camera, in device order, that faces the way type asks, or -1
	 * when none does, including on a device with no cameras.
	 */
	private int findCamera(CameraType type) {
		
		int cameraId = -1;
		// Search for the camera facing the requested direction
	    int numberOfCameras = Camera.getNumberOfCameras();
	    
	    for (int i = 0; i < numberOfCameras; i++) {
	    	Camera.CameraInfo info = new Camera.CameraInfo();
	    	Camera.getCameraInfo(i, info);
	    	
	    	if(type == CameraType.BackCamera) {
	    		if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
	    			cameraId = i;
	    			Log.d("PhotoFrame","BackCamera!");
	    			break;
	    		}
	    	}
	    	else if(type == CameraType.FrontCamera) {
	    		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	    			cameraId = i;
	    			Log.d("PhotoFrame","FrontCamera!");
	    			break;
	    		}
	    	}
	    }
		
		return cameraId;
	}

	/**
	 * Computes the on-screen size for a landscape preview shown rotated. If the preview's short
	 * side is smaller than the screen width, both sides are scaled up so that side fills the width
	 * and the ratio is kept; otherwise the preview size is used as is.
	 */
	private class BestCameraPreviewSize {
		private int cameraView_height;
		private int cameraView_width;
		private BestCameraPreviewSize(int preview_width,int preview_height,int screen_width,int screen_height)
		{
			//高度以畫面為準
			this.cameraView_height = preview_height;
			this.cameraView_width = (preview_width);
			
			//若camera的高度小於螢幕寬度
			if(cameraView_height<screen_width)
			{
				this.cameraView_height = screen_width;
				// Example: a 1280x720 preview on a 1080-wide screen gives a height of 1080 and a
				// width of 1080*1280/720 = 1920.
				this.cameraView_width = (screen_width*preview_width/preview_height);
			}
		}
	}


    /**
     * Picks the largest-area preview whose sides fit the rotated surface and pairs it with a
     * picture size of the same ratio, then applies both to parameters.
     */
    private void setCameraSizeParameters(int width,int height)
	{
		//抓取出最大相機預覽畫面(以及相對應的照片尺寸)
		Size preview_size = null;
		Parameters params = this.m_camera.getParameters();	
		List<Size> sizes = params.getSupportedPreviewSizes();
		int i = 0;
		// A size is recorded only when its area beats every fitting size before it and it has a
		// matching picture size, so the last recorded entry is the largest such preview. Example:
		// a 1080x1920 surface accepts 1920x1080, since 1080 <= 1080 and 1920 <= 1920.
		for(Size size:sizes)
		{	
			Size picture_size = null;
			//寬要小於螢幕高，而長要小於螢幕寬
			if(size.height<= width && size.width<=height)
			{
				//若尚未選定預覽尺寸
				if(preview_size==null)
				{
					preview_size = size;
					picture_size = getBestPictureSize(width, height, preview_size);
				}else
				{
					int resultArea = preview_size.width * preview_size.height;
					int newArea = size.width * size.height;
					
					if(newArea>resultArea)
					{
						preview_size = size;
						picture_size = getBestPictureSize(width, height, preview_size);
					}
				}

				if(picture_size!=null)
				{
					this.cameraPreviewSizeMap.put(i, preview_size);		
					this.cameraSizeMap.put(preview_size, picture_size);
					i++;
				}
			}
		}//end for
		
		//預設畫面大小為最大的預覽畫面
		if(this.cameraPreviewSizeMap.size() != 0)
		{
			// The highest key holds the entry recorded last in this loop, which is the largest
			// one.
			preview_size = this.cameraPreviewSizeMap.get(this.cameraPreviewSizeMap.size()-1);	
			Size picture_size = this.cameraSizeMap.get(preview_size);
			
			try{
				this.parameters.setPreviewSize(preview_size.width, preview_size.height);
				this.parameters.setPictureSize(picture_size.width, picture_size.height);
				
				BestCameraPreviewSize best_preview_size = new BestCameraPreviewSize(preview_size.width, preview_size.height, width, height);
				Message msg = handler.obtainMessage();
				msg.arg1 = best_preview_size.cameraView_width;
				msg.arg2 = best_preview_size.cameraView_height;
				handler.sendMessage(msg);
				Log.d("camera size","cameraPreviewSizeMap != null");
				Log.d("camera size","preview size : width = " + preview_size.width 
						+ " , height = " + preview_size.height);
				Log.d("camera size","picture size : width = " + picture_size.width 
						+ " , height = " + picture_size.height);
				Log.d("camera size","camera view size : width = " + best_preview_size.cameraView_width 
						+ " , height = " + best_preview_size.cameraView_height);
			}catch(Exception e)
			{
				// A failure while applying sizes or posting the message is only printed, and any
				// size already set on parameters stays.
				e.printStackTrace();
			}
		}else
		{
			// No fitting preview had an equal-ratio picture size, so the sizes are picked by area
			// alone.
			this.setCameraParams(width, height);
		}
	}
	
	/**
	 * Among supported picture sizes whose width/height ratio equals the preview's exactly, returns
	 * the one whose height is closest to 1000, or null when none matches.
	 */
	private Size getBestPictureSize(int width,int height,Size preview_size)
	{
		//抓取出與預覽比例相同、高度最接近1000的照片尺寸
		HashMap<Integer,Size> cameraPictureSizeMap = new HashMap<Integer,Size>();
		int i=0;
		Size result = null;
		Parameters p = this.m_camera.getParameters();
		float previewSizeRatio = (float)preview_size.width/(float)preview_size.height;
		
		for (Size size : p.getSupportedPictureSizes())
		{
			// In both branches a size joins the candidates only on an exact float ratio match,
			// keyed 0, 1, 2 in list order.
			if (result == null)
			{
				float picTureSizeRatio = (float)size.width/(float)size.height;
				if(Math.abs(picTureSizeRatio-previewSizeRatio)==0)
				{
					result = size;
					cameraPictureSizeMap.put(i, result);
					i++;
				}
			}else
			{
				float picTureSizeRatio = (float)size.width/(float)size.height;
				if(Math.abs(picTureSizeRatio-previewSizeRatio)==0)
				{
					result = size;
					cameraPictureSizeMap.put(i, result);
					i++;
				}
			}	
			
			// The closest-to-1000 choice is recomputed after each size, and a candidate counts
			// only if it is under 1000 away; otherwise result keeps the last match. Example: for a
			// 1280x720 preview, 1920x1080 (80 away) beats 1280x720 (280 away) and 4160x2340 (1340
			// away).
			if(cameraPictureSizeMap.size()!= 0)
			{
				Size pic_size = null;
				int MIN = 1000;
				for(int j = 0 ;j<cameraPictureSizeMap.size();j++)
				{
					Size compare_pic_size = cameraPictureSizeMap.get(j);
					int difference = Math.abs(1000 - compare_pic_size.height);
						
					if(difference<MIN)
					{
						MIN = difference;
						pic_size = cameraPictureSizeMap.get(j);
					}
				}
				if(pic_size!=null)
				{
					result = pic_size;
				}	
			}
		}//end for
		return result;
	}	
	
	/**
	 * Fallback that takes the largest-area supported preview size fitting the surface in either
	 * orientation. Both loops walk the preview sizes with the same test, so the picture size set
	 * equals the preview size. If no size fits, the results stay null and setting the sizes
	 * throws.
	 */
	private void setCameraParams(int width,int height)
	{
		Size previewResult = null;
	    Size pictureResult = null;	
		Parameters p = this.m_camera.getParameters();
		
		//找出最適合的相機預覽尺寸 
		for (Size size : p.getSupportedPreviewSizes()) 
	    {
	    	//寬要小於螢幕高，而長要小於螢幕寬
	        if ((size.width<=width && size.height<= height)|| (size.height<=width && size.width <=height))
		    {
	    		if((size.width<=width && size.height<= height)|| (size.height<=width && size.width <=height))
	    		{
		    		if(previewResult==null)
		    		{
			    		previewResult = size;
		    		}
		    		else
		    		{
		    			int resultArea = previewResult.width * previewResult.height;
				        int newArea = size.width * size.height;
			            	
				        if(newArea>resultArea)
			        	{			        	
			        		previewResult = size;				        
			        	}
		    		}	
	    		}		
		    }
	    }
	    
		//找出最適合的照片尺寸
	    for (Size size : p.getSupportedPreviewSizes()) 
	    {
	        if ((size.width<=width && size.height<= height)|| (size.height<=width && size.width <=height))
		    {
	        	if((size.width<=width && size.height<= height)|| (size.height<=width && size.width <=height))
	    		{
	        		if(pictureResult==null)
		    		{
	        			pictureResult = size;
		    		}
		    		else
		    		{
		    			int resultArea = pictureResult.width * pictureResult.height;
				        int newArea = size.width * size.height;
			            	
				        if(newArea>resultArea)
			        	{			        	
				        	pictureResult = size;				        
			        	}
		    		}
	    		}
	        }
	    }
	    
	    //設定拍照大小
		this.parameters.setPreviewSize(previewResult.width, previewResult.height);
		this.parameters.setPictureSize(pictureResult.width, pictureResult.height);

		BestCameraPreviewSize best_preview_size = new BestCameraPreviewSize(previewResult.width, previewResult.height, width, height);
		Message msg = handler.obtainMessage();
		msg.arg1 = best_preview_size.cameraView_width;
		msg.arg2 = best_preview_size.cameraView_height;
		handler.sendMessage(msg);
		Log.d("camera size","cameraPreviewSizeMap = null");
		Log.d("camera size","preview size : width = " + previewResult.width
				+ " , height = " + previewResult.height);
		Log.d("camera size","picture size : width = " + pictureResult.width
				+ " , height = " + pictureResult.height);
		Log.d("camera size","camera view size : width = " + best_preview_size.cameraView_width 
				+ " , height = " + best_preview_size.cameraView_height);
	}
	
	public Camera getCamera() {
		return m_camera;
	}
	
	/**
	 * Needs parameters filled by surfaceChanged and an open camera; the new flash setting takes
	 * effect only when the parameters are written back below.
	 */
	public void setFlashMode(FlashMode mode) {
		if(mode == FlashMode.FlashModeTorch)
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		else if(mode == FlashMode.FlashModeOff)
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		
		m_camera.setParameters(parameters);
	}
	

	/**
	 * release camera
	 */
	public void releaseCamera() {
		// Same teardown as surfaceDestroyed; a second call finds m_camera null and does nothing.
		if (m_camera != null) {
			m_camera.stopPreview();
			m_camera.release();
			m_camera = null;
		}
	}

	/*
	 *  stop camera preview.
	 */
	public void stopCamera() {
		// Stops the frames but keeps the camera open and held, unlike releaseCamera.
		if (m_camera != null) {
			m_camera.stopPreview();
		}
			
	}
	
	public enum CameraType {
		BackCamera, FrontCamera
	}
	
	public enum FlashMode {
		FlashModeTorch, FlashModeOff
	}
}
