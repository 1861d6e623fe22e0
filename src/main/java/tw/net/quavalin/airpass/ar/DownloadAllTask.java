/*
 * Decides, for one list position, how an image reaches the photo base directory, and reports the
 * outcome to a Handler as messages whose arg1 is that position. doInBackground passes the first
 * URL to downloadImages. That method reports FILE_EXISTED when a true download record or the
 * target file already exists. Otherwise it starts a CopyTask from a locally cached file, or an
 * ImageDownloadTask that fetches the URL. Started tasks are kept in maps keyed by position, so
 * interruptThread can stop them and removeThread can forget them.
 */
package tw.net.quavalin.airpass.ar;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class DownloadAllTask extends AsyncTask<URL, Bitmap, Bitmap>{

	  private HashMap<Integer,CopyTask> copyTaskMap = new HashMap<Integer,CopyTask>();
	  private HashMap<Integer,ImageDownloadTask> downloadTaskMap = new HashMap<Integer,ImageDownloadTask>();
	  private Handler progressHandler;
	  private Activity context;
	  private SharedPreferences downloadImgsPreferences;
	  
	  private static final int BUFFER_SIZE = 4096;
	  public static final String IMG_PREFERENCES = "DownloadImgsPreferences";
	  private static final int MODE_PRIVATE = 0; /* sets the preferences to only be readable by the calling application */

	  private int position;

	public DownloadAllTask(Activity _context,Handler _progressHandler , int _position) {
		context = _context;
		downloadImgsPreferences = context.getSharedPreferences(IMG_PREFERENCES, MODE_PRIVATE);
		progressHandler = _progressHandler;
		position = _position;
	}
	
	@Override
	protected Bitmap doInBackground(URL... params) {
		// Only the first URL is used, and the Bitmap result is always null because outcomes travel
		// through the Handler instead.
		URL url = params[0];
		downloadImages(url);
		return null;
	}

	
	public void downloadImages(URL url) {
	  Log.d("block" , "position =  " + position);
	  
	  String file_path = null;
	  try {
		  // The URL's path, made absolute, is the preference key; if building it throws, file_path
		  // stays null and nothing is done or reported.
		  File file  = new File(url.getPath());
		  file_path = file.getAbsolutePath();	
		} catch (Exception e) {
			e.printStackTrace();
		}
	  if(file_path!=null){
		  String filePath = file_path;
		  // A missing key and a stored false both count as no record, so this reduces to
		  // getBoolean(path, false) being false; this class only reads the record.
		  if(downloadImgsPreferences.contains(filePath) && !downloadImgsPreferences.getBoolean(filePath, false) || !downloadImgsPreferences.contains(filePath) ){
			  if(url != null){
					  Log.d("block" , "position =  " + position + "has no download record. ");
					  // A non-null cached file is copied locally; null falls through to a network
					  // download.
					  File sourceFile = AsyncImageView.getLocalCachedImageFile(context, url);
					  if(sourceFile != null){
						  Log.d("block" , "sourceFile =  " + sourceFile);
						  File destDir = new File(AiRpassManagement.getPhotoBasePath());
						  String imageParentName = sourceFile.getParentFile().getName();
						  destDir = new File(destDir , imageParentName);
						  if(!destDir.exists()) {
							  destDir.mkdir();
						  }
	
						  // The target is the base path plus the cached file's name, e.g. a cached
						  // .../x/a.jpg becomes <base>/a.jpg.
						  final File destFile = new File(AiRpassManagement.getPhotoBasePath(), sourceFile.getName());
						  Log.d("block" , "destFile =  " + destFile);
						  /**
						   * If the destFile is existed, we don't need to copy again.
						   */
						  if (destFile.exists()) {
							  Log.d("block" , "FILE_EXISTED " + position);
							  Message message = progressHandler.obtainMessage();
							  message.what = AsyncImageView.FILE_EXISTED;
							  message.arg1 = position;
							  progressHandler.sendMessage(message);
	
						  } else {
							  
							  Log.d("block" , "position =  " + position + "copyTask. ");
							  CopyTask copyTask = new CopyTask(sourceFile, destFile, progressHandler, position);
							  copyTask.start();							 
							  copyTaskMap.put(position, copyTask);
						  }
					  } else {
						  Log.d("block" , "position =  " + position + "ImageDownloadTask. ");
						  ImageDownloadTask task = new ImageDownloadTask(progressHandler);
						  task.execute(url);
						  downloadTaskMap.put(position, task);
					  }
					}
			  
		  }else{
			  Log.d("block" , "position =  " + position + "download record exist. ");
			  Message message = progressHandler.obtainMessage();
			  message.what = AsyncImageView.FILE_EXISTED;
			  message.arg1 = position;
			  progressHandler.sendMessage(message);
		  }
	  	}
	}
	

	/**
	 * Only forgets the handles without cancelling or stopping anything, so call interruptThread
	 * first if the work must end.
	 */
	public void removeThread(int position) {
		if(downloadTaskMap.containsKey(position)) {
			downloadTaskMap.remove(position);
		}
		if(copyTaskMap.containsKey(position)) {
			copyTaskMap.remove(position);
		}
	}
	

	/**
	 * cancel(true) allows the AsyncTask's thread to be interrupted; the copy task is halted
	 * through its own stop().
	 */
	public void interruptThread(int position) {
		if(downloadTaskMap.containsKey(position)) {
			downloadTaskMap.get(position).cancel(true);
		}
		if(copyTaskMap.containsKey(position)) {
			copyTaskMap.get(position).stop();
		}
	}
	
	private class ImageDownloadTask extends AsyncTask<URL, Bitmap, Bitmap> {

		  private Handler progressHandler;

		  private ImageDownloadTask(Handler progressHandler) {
		    this.progressHandler = progressHandler;
		  }

		  @Override
		  protected Bitmap doInBackground(final URL... params) {
		    URL imageURL = params[0];
		    String imageFilePath = imageURL.getFile();
		    // Only the last segment of the URL's file part is kept, so /imgs/set1/b.jpg is written
		    // as <base>/b.jpg, while getFile keeps a query and /b.jpg?v=2 gives b.jpg?v=2.
		    File ImageFile= new File(new StringBuilder(String.valueOf(AiRpassManagement.getPhotoBasePath())).append(imageFilePath).toString());
		    final String imageName = ImageFile.getName();
		    final File imageFile = new File(AiRpassManagement.getPhotoBasePath(), imageName);
		    try {
		      URLConnection uconn = imageURL.openConnection();

		      InputStream is = uconn.getInputStream();
		      // The whole response is buffered in memory in 4096-byte reads, so the target file is
		      // created only after the stream ends.
		      ByteArrayOutputStream outstream = new ByteArrayOutputStream();
		      byte[] buffer = new byte[BUFFER_SIZE];
		      int len = 0;
		      while ((len = is.read(buffer)) != -1) {
		        outstream.write(buffer, 0, len);
		      }

		      outstream.close();
		      is.close();
		      byte[] data = outstream.toByteArray();
		      FileOutputStream outStream = new FileOutputStream(imageFile);
		      outStream.write(data);
		      outStream.close();

		      Thread thread = new Thread() {
		        @Override
		        public void run() {
		          Log.d("block" , "COPY_FINISHED " + position);
		          Message message = progressHandler.obtainMessage();
		          message.what = AsyncImageView.COPY_FINISHED;
		          message.arg1 = position;
		          progressHandler.sendMessage(message);
		          new SingleMediaScanner(context , new File(AiRpassManagement.getPhotoBasePath(), imageName));
		        }
		      };

		      thread.start();
		    } catch (Exception e) {
		      e.printStackTrace();
		      Thread thread = new Thread() {
			        @Override
			        public void run() {
			          Log.d("block" , "COPY_FAILED " + position);
			          Message message = progressHandler.obtainMessage();
			          message.what = AsyncImageView.COPY_FAILED;
			          message.arg1 = position;
			          progressHandler.sendMessage(message);
			          new SingleMediaScanner(context , new File(AiRpassManagement.getPhotoBasePath(), imageName));
			        }
			      };
			      thread.start();
		    }
		    return null;
		  }
		}
}
