/*
 * An ImageView that loads an image from an http: URL off the UI thread. It keeps a file cache
 * under the app image path and, in SharedPreferences, an index of each image's Last-Modified
 * header. setImage starts an ImageDownloadTask, which shows any cached file early through
 * publishProgress and downloads again only when the server's Last-Modified value differs from the
 * index; onPostExecute then installs the final bitmap. Both UI callbacks store the bitmap and its
 * size, set the ready flags, run the one-shot postAction and notify the size handler. Once the
 * file is ready, copyTo copies it elsewhere on a worker thread and reports progress through
 * Handler messages.
 */
package tw.net.quavalin.airpass.ar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class AsyncImageView extends ImageView {

    private static final String HTTP_HEADER_LAST_MODIFIED = "Last-Modified";
    /**
     * Set once a bitmap is on screen; setImage clears it before each new load.
     */
    private boolean imageReady = false;
    private Bitmap imageBitmap;
    /**
     * Pixel size of the displayed bitmap after any sampling; these are the values the size handler
     * receives.
     */
    private int actualWidth;
    private int actualHeight;
    /**
     * Receives arg1 width and arg2 height each time a bitmap is shown.
     */
    private Handler sizeHandler;
    /**
     * Runs once, posted on the next bitmap display, and is then cleared.
     */
    private Runnable postAction;
    /**
     * URL of the latest load; used only for logging in onProgressUpdate.
     */
    private URL destURL;
    /**
     * Maps URL keys, plus any sample postfix, to the Last-Modified value stored with the cached
     * file.
     */
    private SharedPreferences imageIndex;
    /**
     * Decode options shared by every load of this view; setSampleSize writes inSampleSize here.
     */
    private BitmapFactory.Options imageOptions;
    /**
     * -1 means no sampling; any value set through setSampleSize is at least 1.
     */
    private int sampleSize = -1;
    /**
     * Appended to the index key and to the cache file name so that each sample size has its own
     * cache entry; it stays empty without sampling.
     */
    private String sampleSizePostfix = "";

    /**
     * Message.what codes for the copy handler; COPY_INPROGRESS carries the percentage done in
     * arg1.
     */
    public static final int COPY_INPROGRESS = 1000;
    public static final int COPY_FINISHED = 1001;
    public static final int COPY_FAILED = 1002;
    public static final int FILE_NOTREADY = 1003;
    public static final int FILE_EXISTED = 1004;
    
    private static final String HTTP_SCHEME = "http:";
    /**
     * Name of the SharedPreferences file holding the cache index; the static checks open the same
     * file.
     */
    private static final String IMAGE_INDEX = "DownloadImgPreference";
    
    private static BitmapFactory.Options recycleOptions = new BitmapFactory.Options();
    static {
        recycleOptions.inPurgeable = true;
        recycleOptions.inInputShareable = true;
    }
    
    // The buffer size determines the progress update frequency
    private static final int BUFFER_SIZE = 4096;

    /**
     * Absolute path of the cached file behind the current bitmap; meaningful only while
     * imageFileReady is true.
     */
    private String imageFilePath;
    private boolean imageFileReady = false;

    /**
     * Every constructor opens the same index and the same decode options, so views created in code
     * and views inflated from layouts behave alike.
     */
    public AsyncImageView(Context context) {
        super(context);
        ARLog.d("Raw async image init!");
        imageIndex = context.getSharedPreferences(IMAGE_INDEX, 0);
        initImageOptions();
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ARLog.d("Raw async image init with attrs!");
        imageIndex = context.getSharedPreferences(IMAGE_INDEX, 0);
        initImageOptions();
    }

    public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ARLog.d("Raw async image init with attr and style!");
        imageIndex = context.getSharedPreferences(IMAGE_INDEX, 0);
        initImageOptions();
    }

    public int getActualWidth() {
        return actualWidth;
    }

    public int getActualHeight() {
        return actualHeight;
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    public void setPostAction(Runnable postAction) {
        this.postAction = postAction;
    }
    
    public boolean isImageFileReady() {
        return imageFileReady;
    }
    
    public boolean isImageReady(){
        return this.imageReady;
    }
    
    /**
     * Defaults: keep an existing destination file and copy straight into the given directory.
     */
    public void copyTo(String destImageDirString, Handler copyHandler){
        copyTo(destImageDirString, copyHandler, false, false);
    }

    public void copyTo(String destImageDirString, Handler copyHandler, boolean canOverwrite, boolean createParentDir) {
        File destImageDir = new File(destImageDirString);
        copyTo(destImageDir, copyHandler, canOverwrite, createParentDir);
    }
    
    public void copyTo(File destImageDir, Handler copyHandler){
        copyTo(destImageDir, copyHandler, false, false);
    }
    
    public void copyTo(File destImageDir, Handler copyHandler, boolean canOverwite, boolean createParentDir) {

        // Needs a load that has recorded imageFilePath; otherwise the handler gets FILE_NOTREADY
        // and nothing is copied.
        if (imageFileReady) {
            File sourceImageFile = new File(imageFilePath);
            
            // Mirrors the cache folder name: a source /cache/img/a.png copied to /sd/out lands at
            // /sd/out/img/a.png.
            if(createParentDir){
                String imageParentName = sourceImageFile.getParentFile().getName();
                destImageDir = new File(destImageDir, imageParentName);
            }
            
            if (!destImageDir.exists()) {
                destImageDir.mkdirs();
            }
           
            File destImageFile = new File(destImageDir, sourceImageFile.getName());
            
            // With overwrite, the old file is deleted first; without it, an existing file stops
            // the copy with FILE_EXISTED.
            if(canOverwite){
                if(destImageFile.exists()){
                    destImageFile.delete();
                }
            } else {
                if(destImageFile.exists()){
                    Message message = copyHandler.obtainMessage();
                    message.what = FILE_EXISTED;
                    copyHandler.sendMessage(message);
                    return;
                }
            }
            
            // The copy runs on its own thread, so results arrive as handler messages rather than
            // as a return value.
            Thread copyTask = new CopyTask(sourceImageFile, destImageFile,
                    copyHandler);
            copyTask.start();
        } else {
            Message message = copyHandler.obtainMessage();
            message.what = FILE_NOTREADY;
            copyHandler.sendMessage(message);
        }

    }

    /**
     * Copies in BUFFER_SIZE chunks and sends COPY_INPROGRESS after each chunk with the percentage
     * done in arg1; returns false if reading, writing or closing throws.
     */
    public static boolean copyFile(File originalFile, File destFile,
            Handler copyHandler) {

        byte[] buffer = new byte[BUFFER_SIZE];
        int size = 0;
        int writeOutSize = 0;
        int totalSize = 0;

        FileInputStream is = null;
        BufferedOutputStream os = null;

        try {
            is = new FileInputStream(originalFile);
            os = new BufferedOutputStream(new FileOutputStream(destFile));

            // Percentages are relative to the length read here; for a 10000-byte file whose reads
            // fill the buffer, the chunks report 40, 81 and 100.
            totalSize = (int)originalFile.length();

            while ((size = is.read(buffer, 0, buffer.length)) != -1) {
                os.write(buffer, 0, size);
                writeOutSize += size;
                Message message = copyHandler.obtainMessage();
                message.what = COPY_INPROGRESS;
                int percentage = (int)(((float)writeOutSize / (float)totalSize) * 100.0f);
                message.arg1 = percentage;
                copyHandler.sendMessage(message);
            }

            os.flush();

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // A failure while closing also makes the result false, even after every byte has been
            // written.
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;

    }

    /**
     * Purgeable, input-shareable decoding lets the platform reclaim the decoded pixel memory.
     */
    private void initImageOptions() {
        imageOptions = new BitmapFactory.Options();
        imageOptions.inPurgeable = true;
        imageOptions.inInputShareable = true;
    }
    
    /**
     * Values below 1 are ignored. A sample size of 4 decodes at a quarter of the width and height
     * and gives the postfix -sampleSize-4. Set it before setImage, because each task takes the
     * postfix for its index key when it is created.
     */
    public void setSampleSize(int sampleSize) {
        if(sampleSize >= 1) {
            this.sampleSize = sampleSize;
            imageOptions.inSampleSize = sampleSize;
            sampleSizePostfix = "-sampleSize-" + sampleSize;
        }
    }
    
    /**
     * A handler registered after the image is ready gets the current size at once, so a late
     * listener does not wait for the next load. Passing null unregisters.
     */
    public void setSizeHandler(Handler sizeHandler){
        if(sizeHandler == null) {
            this.sizeHandler = null;
        } else {
            if(imageReady){
                Message m = sizeHandler.obtainMessage();
                m.arg1 = actualWidth;
                m.arg2 = actualHeight;
                sizeHandler.sendMessage(m);
            }
            this.sizeHandler = sizeHandler;
        }
    }
    
    /**
     * Called from the task's UI-thread callbacks after each bitmap is shown.
     */
    private void triggerSizeHandler(){
        if(sizeHandler != null){
            Message m = sizeHandler.obtainMessage();
            m.arg1 = actualWidth;
            m.arg2 = actualHeight;
            sizeHandler.sendMessage(m);
        }
    }
    
    /**
     * Only paths starting with http: start a load; anything else, including https: addresses,
     * leaves the view as it is. A malformed URL is logged and ignored. The flags are cleared
     * first, so readers see not-ready until the new task delivers.
     */
    public synchronized void setImage(String imagePath) {
        if (imagePath.startsWith(HTTP_SCHEME)) {
            try {
                imageReady = false;
                imageFileReady = false;
                ARLog.d("Async image set image is called with : " + imagePath);
                URL imageURL = new URL(imagePath);

                ImageDownloadTask imageTask = new ImageDownloadTask(sampleSizePostfix);
                imageTask.execute(imageURL);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the cached file only when isImageUpToDate confirms that the server's Last-Modified
     * matches the index, otherwise null; it may block on a network request.
     */
    public static File getLocalCachedImageFile(Context context, URL imageURL) {
        File file = null;
        if(isImageUpToDate(context, imageURL)){
            file = cacheFileFor(imageURL);
        } 
        return file;
    }

    private static File cacheFileFor(URL imageURL) {
        String basePath = AiRpassManagement.getImagePath();
        File imageFile = new File(basePath + imageURL.getFile());
        try {
            String base = new File(basePath + File.separator).getCanonicalPath();
            // The trailing separator makes the prefix check match whole folder names: a base of
            // /data/img must not accept /data/img2/x.
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            if (!imageFile.getCanonicalPath().startsWith(base)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return imageFile;
    }
    
    /**
     * True only when the cached file exists and the server answers with a Last-Modified value
     * equal to the one indexed under the plain URL. An unreachable server or a missing header
     * gives false.
     */
    public static boolean isImageUpToDate(Context context, URL imageURL) {
        
        boolean imageExistance = false;
        
        File imageFile = cacheFileFor(imageURL);
        if (imageFile == null) {
            return imageExistance;
        }

        if (imageFile.exists()) {
            URLConnection uconn;
            try {
                uconn = imageURL.openConnection();
            } catch (IOException e) {
                // We can't retrieve the header data
                e.printStackTrace();
                return imageExistance;
            }
            String modifiedTime = uconn.getHeaderField(HTTP_HEADER_LAST_MODIFIED);
            if (modifiedTime == null) {
                // Network is NOT available
                ARLog.d("Remote modified time is NULL! Network is not available, return local bitmap.");
            } else {
                SharedPreferences imageIndex = context.getSharedPreferences(IMAGE_INDEX, 0);
                String localModifiedTime = imageIndex.getString(imageURL.toExternalForm(), "");

                if (localModifiedTime.equals(modifiedTime)) {
                    // Local image is up to date
                    imageExistance = true;
                }
            }
        }
        
        return imageExistance;
    }
    
    @Override
    public void finalize() {
        try {
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Each task runs one load. doInBackground finds the cache file, shows a cached bitmap early
     * and decides whether to download; the results are applied on the UI thread.
     */
    private class ImageDownloadTask extends AsyncTask<URL, Bitmap, Bitmap> {

        private Bitmap localImageBitmap = null;
        /**
         * Path of the file this task reads or writes; it is copied to the view only when the load
         * succeeds or the cache is confirmed current.
         */
        private String imageFilePath;
        /**
         * Captured at construction for index keys, so a later setSampleSize does not change the
         * key this task writes.
         */
        private String sampleSizePostfix;
        
        public ImageDownloadTask(String sampleSizePostfix){
            this.sampleSizePostfix = sampleSizePostfix;
        }
        
        /**
         * Creates missing parent folders and writes the bitmap as PNG, which is lossless, so the
         * quality argument has no effect. Returns false if the file cannot be opened or if
         * compression throws; a null bitmap makes compress throw and so also returns false.
         */
        protected boolean saveImage(File imageFile, Bitmap image) {

            boolean success = true;
            File parent = imageFile.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }

            // Save the image as local file for quick retrieval
            OutputStream outStream = null;
            try {
                if (!imageFile.exists()) {
                    imageFile.createNewFile();
                }

                outStream = new BufferedOutputStream(new FileOutputStream(imageFile));
                try {
                    image.compress(Bitmap.CompressFormat.PNG, 80, outStream);
                } catch (Exception e) {
                    e.printStackTrace();
                    success = false;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                success = false;
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            } finally {
                if (outStream != null) {
                    try {
                        outStream.flush();
                        outStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return success;
        }

        /**
         * Reads Last-Modified from the same connection that supplies the bytes. The index entry is
         * written only when saving succeeds, so a failed write never marks the file current. On
         * OutOfMemoryError it collects garbage and retries once with a new connection; an
         * IOException leaves the result null.
         */
        protected Bitmap downloadImage(URL imageURL, File imageFile) {
            Bitmap image = null;
            try {
                URLConnection uconn = imageURL.openConnection();
                String modifiedTime = uconn.getHeaderField(HTTP_HEADER_LAST_MODIFIED);
                InputStream is = uconn.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);

                try {
                    image = BitmapFactory.decodeStream(bis, null, imageOptions);
                } finally {
                    bis.close();
                }

                boolean success = saveImage(imageFile, image);

                if (success) {
                    SharedPreferences.Editor edit = imageIndex.edit();
                    edit.putString(new StringBuilder(imageURL.toExternalForm()).append(sampleSizePostfix).toString(),
                            modifiedTime);
                    edit.commit();
                }

            } catch (OutOfMemoryError e) {
                System.gc();
                ARLog.d("Download failed due to OOM, gc then download again");
                try {
                    URLConnection uconn = imageURL.openConnection();
                    String modifiedTime = uconn.getHeaderField(HTTP_HEADER_LAST_MODIFIED);
                    InputStream is = uconn.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is);

                    try {
                        image = BitmapFactory.decodeStream(bis, null, imageOptions);
                    } finally {
                        bis.close();
                    }

                    boolean success = saveImage(imageFile, image);

                    if (success) {
                        SharedPreferences.Editor edit = imageIndex.edit();
                        edit.putString(new StringBuilder(imageURL.toExternalForm()).append(sampleSizePostfix).toString(),
                                modifiedTime);
                        edit.commit();
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            } catch (IOException e) {
                Log.e("IOException", e.toString());
            } 

            return image;
        }

        /**
         * Splits at the last dot and keeps the dot with the extension: photo.v2.jpg gives photo.v2
         * and .jpg, and README gives README and an empty extension. Null input returns null.
         */
        private String[] splitFileName(String fileName) {
            String[] splitResults = null;
            if(fileName == null) {
               return splitResults;
            }
            int pos = fileName.lastIndexOf(".");
            if (pos == -1) {
                splitResults = new String[2];
                splitResults[0] = fileName;
                splitResults[1] = "";
            } else {
                splitResults = new String[2];
                splitResults[0] = fileName.substring(0, pos);
                splitResults[1] = fileName.substring(pos);
            }
            return splitResults;
        }

        @Override
        protected Bitmap doInBackground(URL... params) {

            URL imageURL = params[0];
            // Check if the image file is stored in the local system for
            // quick retrieval

            destURL = imageURL;

            // A URL whose path leaves the cache directory yields null, so nothing is loaded or
            // shown.
            File imageFile = cacheFileFor(imageURL);
            if (imageFile == null) {
                return null;
            }
            File imageDir = imageFile.getParentFile();

            String imageName = imageFile.getName();
            // With sampling, each size is cached separately: a.png at sample size 2 is stored as
            // a-sampleSize-2.png.
            if (sampleSize > 0) {
                String[] fileTokens = splitFileName(imageName);
                imageName = String.format("%s%s%s", fileTokens[0], AsyncImageView.this.sampleSizePostfix, fileTokens[1]);
            }
            File localImageFile = new File(imageDir, imageName);

            this.imageFilePath = localImageFile.getAbsolutePath();

            Bitmap image = null;

            if (localImageFile.exists()) {
                // If the local file exists, retrieve it to prevent the bandwidth
                // usage

                InputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(localImageFile);
                } catch (FileNotFoundException e2) {
                    e2.printStackTrace();
                }
                // A first OutOfMemoryError triggers a collection and one more decode from a
                // reopened stream; a second one is not caught here.
                try {
                    localImageBitmap = BitmapFactory.decodeStream(inputStream, null, imageOptions);
                } catch (OutOfMemoryError e1) {
                    System.gc();
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {     
                            e.printStackTrace();
                        }
                    }
                    try {
                        inputStream = new FileInputStream(localImageFile);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    ARLog.d("Local image file decoding failed due to OOM, gc then do it again");
                    localImageBitmap = BitmapFactory.decodeStream(inputStream, null, imageOptions);
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // If no connection object can be made, the cached bitmap becomes the result
                // without an early display.
                URLConnection uconn;
                try {
                    uconn = imageURL.openConnection();
                } catch (IOException e) {
                    e.printStackTrace();
                    return localImageBitmap;
                }

                // Shows the cached bitmap at once, before the possibly slow header request below.
                publishProgress(localImageBitmap);
                String modifiedTime = uconn.getHeaderField(HTTP_HEADER_LAST_MODIFIED);

                if (modifiedTime == null) {
                    // Network is NOT available... Return local bitmap
                    image = localImageBitmap;
                    ARLog.d("Remote modified time is NULL! Network is not available, return local bitmap.");
                } else {
                    // Retrieve the local cache index
                    String localModifiedTime = imageIndex.getString(new StringBuilder(imageURL.toExternalForm()).append(sampleSizePostfix).toString(), "");

                    // A missing index entry also fails this match, so a cached file that was never
                    // indexed is fetched again, and the new bitmap replaces the early one.
                    if (!localModifiedTime.equals(modifiedTime)) {
                        // Redownload this image if the image is updated on the server
                        image = downloadImage(imageURL, localImageFile);
                    } else {
                        // No need to update image, the local bitmap is already shown
                        AsyncImageView.this.imageFilePath = this.imageFilePath;
                        AsyncImageView.this.imageFileReady = true;
                    }
                }

            } else {
                // If the image file wasn't stored in the local system, we must
                // download it from the URL
                image = downloadImage(imageURL, localImageFile);

            }

            // Null when the cache was current or every load failed; only a non-null result reaches
            // the view in onPostExecute.
            return image;

        }

        @Override
        protected void onProgressUpdate(Bitmap... progress) {
            Bitmap image = progress[0];

            ARLog.d("Progress update is being called on " + destURL.toString());
            if (image != null) {
                if (postAction != null) {
                    // postAction runs on whichever display comes first, early or final, and is
                    // then cleared so it never runs twice.
                    new Handler().post(postAction);
                    postAction = null;
                }
                AsyncImageView.this.setImageBitmap(image);

                actualWidth = image.getWidth();
                actualHeight = image.getHeight();
                imageBitmap = image;

                imageReady = true;
                triggerSizeHandler();

            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            // A null result leaves the early bitmap, if any, in place.
            if (result != null) {
                AsyncImageView.this.imageFilePath = imageFilePath;
                AsyncImageView.this.imageFileReady = true;
                if (postAction != null) {
                    new Handler().post(postAction);
                    postAction = null;
                }
                AsyncImageView.this.setImageBitmap(result);

                actualWidth = result.getWidth();
                actualHeight = result.getHeight();
                imageBitmap = result;
                
                imageReady = true;

                triggerSizeHandler();
                
                // Drops the task's reference to the early bitmap once the final one is installed.
                if(localImageBitmap != null){
                    localImageBitmap = null;
                }
            }
        }

    }
}
