/*
 * Prepares the AR material bundle, tracks the device location and holds shared static state for
 * the rest of the SDK. initAiRpassManagement must run first: it stores the Application and sets up
 * the LocationManager, and the path, preference and asset helpers all depend on it. prepareAiRpass
 * then starts one background AiRpassInitTask. That task compares the stored Last-Modified value
 * with the server's, downloads the zip if needed (progress 0–75), extracts it (75–100), records
 * the new timestamp, and reports progress, failure or completion to the caller's Handler.
 * AIRPASS_STATUS and airpassInitTask are static fields shared between the task thread and callers,
 * so status reads reflect whatever the task last wrote.
 */
package tw.net.quavalin.airpass.ar;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

import tw.net.quavalin.gaea.feedback.client.FeedbackClient;
import tw.net.quavalin.gaea.feedback.client.FeedbackStatus;

public class AiRpassManagement {

  /**
   * Background worker that brings the local copy of one material zip up to date. Its four fields
   * are set once by the constructor and only read in run().
   */
  private static class AiRpassInitTask extends Thread {

    private Handler progressUpdater;
    private String remoteURL;
    private String materialFilePath;
    private String materialDirectory;

    public AiRpassInitTask(String remoteURL, String materialFilePath, String materialDirectory, Handler progressUpdater) {
      this.progressUpdater = progressUpdater;
      this.remoteURL = remoteURL;
      this.materialFilePath = materialFilePath;
      this.materialDirectory = materialDirectory;
    }
    
    @Override
    public void run() {
      // If isFileUpToDate returns false, the task goes through download, extract and store, and
      // each failure ends in UNINIT plus INIT_FAILED. If it returns true, the task skips straight
      // to INITED and still sends a final 100 progress and INIT_COMPLETE, so the UI gets the same
      // ending either way.
      if (!AiRpassManagement.isFileUpToDate(remoteURL)) {
        // There is new post.zip in the server

        // Set the status to INITIALIZING
        AIRPASS_STATUS = AiRpassStatus.INITIALIZING;

        // Download the post.zip file from remore server to phone's sd card.
        String modifiedTime = AiRpassManagement.downloadRemoteFile(remoteURL, materialFilePath, progressUpdater);

        // downloadRemoteFile returns the server's Last-Modified header on success and null on any
        // failure, including a reply without that header.
        if (modifiedTime != null) {
          // Successfully downloaded post.zip to phone's SD card, extracting the file
          if (AiRpassManagement.extractZip(materialFilePath, materialDirectory, progressUpdater)) {
            if (progressUpdater != null) {
              // obtainMessage(what, obj) puts the percentage into Message.obj as an Integer, not
              // into arg1, so handlers must read obj.
              Message fihishedMessage=progressUpdater.obtainMessage(AiRpassManagement.INIT_PROGRESS, 100);
              progressUpdater.sendMessage(fihishedMessage);
            }
            // Successfully extracted post.zip, update the local modification time.
            //
            SharedPreferences materialPreferences = getMaterialPreferences();
            // The timestamp is stored only after extraction succeeds and is keyed by the download
            // URL. If extraction fails, no value is written, and the next run sees no local time
            // and downloads again.
            materialPreferences.edit().putString(remoteURL, modifiedTime).commit();
            
            // Set the status to INITED
            AIRPASS_STATUS = AiRpassStatus.INITED;
            
            //send complete message
            if (progressUpdater != null) {
              Message completeMessage=progressUpdater.obtainMessage(AiRpassManagement.INIT_COMPLETE);
              progressUpdater.sendMessage(completeMessage);
            }
            
          } else {
            // Set the status to UNINIT if extract zip file failed.
            AIRPASS_STATUS = AiRpassStatus.UNINIT;
            if (progressUpdater != null) {
              Message failedMessage=progressUpdater.obtainMessage(AiRpassManagement.INIT_FAILED);
              progressUpdater.sendMessage(failedMessage);
            }
          }
        } else {
          
          // Fail... Set the status to UNINIT
          if (progressUpdater != null) {
            Message failedMessage=progressUpdater.obtainMessage(AiRpassManagement.INIT_FAILED);
            progressUpdater.sendMessage(failedMessage);
          }
          AIRPASS_STATUS = AiRpassStatus.UNINIT;
        }
      } else {
        // Up-to-date path: nothing is downloaded. The already extracted folder under
        // getPostDiretory() is assumed to still be there.
        ARLog.d("Material ["+AiRpassManagement.MATERIAL_KEY+"] is uptodate.");
        AIRPASS_STATUS = AiRpassStatus.INITED;
        
        if (progressUpdater != null) {
          Message fihishedMessage=progressUpdater.obtainMessage(AiRpassManagement.INIT_PROGRESS, 100);
          progressUpdater.sendMessage(fihishedMessage);

          //send init complete message
          Message completeMessage=progressUpdater.obtainMessage(AiRpassManagement.INIT_COMPLETE);
          progressUpdater.sendMessage(completeMessage);
        }
      }
      // Clearing the shared reference lets a later prepareAiRpass call start a fresh task; while
      // the task is running, repeat calls are ignored.
      airpassInitTask = null;
    }
  }

  /**
   * Try to get the real size of the Display
   *
   * @return instance of DisplayMetrics that has the Dispay's Width and Height
   */
  public static DisplayMetrics getDisplayMetrics(Activity context) {
    // Fills the metrics from the activity's default display, so the width and height reflect that
    // activity's window manager.
    DisplayMetrics dm = new DisplayMetrics();
    context.getWindowManager().getDefaultDisplay().getMetrics(dm);
    return dm;
  }

  /**
   * Must be called before any location, path, preference or asset helper, since they use the
   * fields set here. Calling it again removes updates from the old LocationStore and clears
   * LOCATION_MODE, so the coarse request below registers the new store.
   */
  public static void initAiRpassManagement(Application application) {

    ARLog.DEBUG_LOGGING = true;

    // Initialize the location handlers and start to monitor the location
    if (locationManager != null) {
      locationManager.removeUpdates(locationStore);
      LOCATION_MODE = null;
    }
    // Two criteria are built. Coarse trades accuracy for low power and backs the default
    // monitoring. Fine is used only when startAccurateLocationMonitoring is called.
    locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
    locationStore = new LocationStore();
    coarseCriteria = new Criteria();
    coarseCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
    coarseCriteria.setPowerRequirement(Criteria.POWER_LOW);
    coarseCriteria.setSpeedAccuracy(Criteria.POWER_LOW);

    accurateCriteria = new Criteria();
    accurateCriteria.setAccuracy(Criteria.ACCURACY_FINE);
    accurateCriteria.setPowerRequirement(Criteria.POWER_LOW);
    accurateCriteria.setSpeedAccuracy(Criteria.ACCURACY_HIGH);

    // Coarse monitoring starts right away, so a location is usually available before any AR screen
    // asks for one.
    startCoarseLocationMonitoring();

    List<String> providers = locationManager.getProviders(true);
    for (String provider: providers) {
      ARLog.d("Location: Provider [" + provider + "]");
    }

    AiRpassManagement.applicationContext = application;

    // API level 14 is Android 4.0; isSupported() reports this flag.
    if (Build.VERSION.SDK_INT < 14) {
      deviceSupported = false;
    } else {
      deviceSupported = true;
    }

    // Initialize feedback client
    //
    if (FeedbackClient.getStatus() == FeedbackStatus.NOT_READY) {
      // The feedback client is initialized here only if no one else has done it; an already ready
      // client keeps its own settings and SILENT_MODE.
      ARLog.d("FeedbackClient is not ready, initialize it anyway, and turn off SILENT_MODE.");
      FeedbackClient.SILENT_MODE = false;
      FeedbackClient.initializeFeedbackClient(applicationContext, FEEDBACK_HOST, MarryWed_FEEDBACK_APP);
    }
  }

  /**
   * Reads the target.json file in the given material folder and parses it.
   *
   * @return the parsed JSON object, or null if reading or parsing failed.
   */
  public static JSONObject getMaterialJSONObject(String materialBase) {
    // Expects a target.json directly inside materialBase, for example the folder returned by
    // getPostDiretory().
    File materialInfoFile = new File(materialBase, "target.json");

    StringBuffer jsonBuffer = new StringBuffer();
    BufferedReader reader = null;
    
    // Read the target.json file and store the content in an string buffer.
    //
    try {
      reader = new BufferedReader(new FileReader(materialInfoFile));

      String line;
      while ((line = reader.readLine()) != null) {
        // readLine drops line breaks, so lines are joined with nothing between them. That is
        // harmless for JSON, because line breaks there are only whitespace.
        jsonBuffer.append(line);
      }

    } catch (IOException e) {
      e.printStackTrace();
      ARLog.d("Open Material File failed due to ==> "+e.getMessage());
      return null;
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          e.printStackTrace();
          ARLog.d("[Ignore] Close Material reader stream failed due to ==> "+e.getMessage());
        }
      }
    }

    // An empty file gives an empty string, which JSONObject rejects, so the method returns null.
    String jsonStr = jsonBuffer.toString();
    try {
      return new JSONObject(jsonStr);
    } catch (JSONException e) {
      e.printStackTrace();
      ARLog.d("Parsing material JSON string failed due to ==> "+e.getMessage());
      return null;
    }
  }

  public static void startCoarseLocationMonitoring() {
    // Does nothing if coarse mode is already active. When called from accurate mode, it
    // re-registers the same LocationStore with the slower interval and distance.
    if (LOCATION_MODE != LocationMode.COARSE) {

      ARLog.d("Location: Trying to get the best provider by coarse criteria.");

      // enabledOnly is true, so null means no enabled provider meets the coarse criteria; the
      // passive provider then only receives fixes other apps request.
      String bestProvider = locationManager.getBestProvider(coarseCriteria, true);
      if (bestProvider == null) {
        ARLog.d("Location: Failed to get best provider(coarse), use passive provider instead.");
        bestProvider = LocationManager.PASSIVE_PROVIDER;
      }

      // Passing the cached fix to the store first gives the getters a value before the first real
      // update arrives.
      Location lastKnownLocation = locationManager.getLastKnownLocation(bestProvider);
      if (lastKnownLocation != null) {
        locationStore.onLocationChanged(lastKnownLocation);
      }

      locationManager.requestLocationUpdates(bestProvider,
                                             LOCATION_UPDATE_INTERVAL,
                                             LOCATION_UPDATE_DISTANCE,
                                             locationStore);
      LOCATION_MODE = LocationMode.COARSE;
    }
  }

  /**
   * Returns true if accurate mode is active after the call. If no enabled provider meets the fine
   * criteria, it returns false and leaves the current mode and registration unchanged.
   */
  public static boolean startAccurateLocationMonitoring() {
    if (LOCATION_MODE == LocationMode.ACCURATE) {
      return true;
    }

    ARLog.d("Location: Trying to get the best provider by accurate criteria.");

    String bestProvider = locationManager.getBestProvider(accurateCriteria, true);
    if (bestProvider == null) {
      ARLog.d("Location: Failed to get best provider(accurate), use passive provider instead.");
      return false;
    }

    Location lastKnownLocation = locationManager.getLastKnownLocation(bestProvider);
    if (lastKnownLocation != null) {
      locationStore.onLocationChanged(lastKnownLocation);
    }

    locationManager.requestLocationUpdates(bestProvider,
                                           LOCATION_UPDATE_INTERVAL_HIGH,
                                           LOCATION_UPDATE_DISTANCE_HIGH,
                                           locationStore);
    LOCATION_MODE = LocationMode.ACCURATE;
    return true;
  }

  public static boolean isSupported() {
    return deviceSupported;
  }

  /**
   * Private preference file that maps each material URL to the Last-Modified string of its last
   * successful install.
   */
  protected static SharedPreferences getMaterialPreferences() {
    return applicationContext.getSharedPreferences("MaterialPreference",
                                                   Context.MODE_PRIVATE);
  }

  public static Location getCurrentLocation() {
    // Returns null both before initialization and while the store has no fix yet.
    return locationStore!=null?locationStore.getCurrentLocation():null;
  }

  public static double getCurrentLatitude() {
    // Falls back to DEFAULT_LATITUDE, and getCurrentLongitude to DEFAULT_LONGITUDE, while no fix
    // exists; locationStore must already be created by initAiRpassManagement.
    return locationStore.getCurrentLocation()==null?DEFAULT_LATITUDE:locationStore.getCurrentLocation().getLatitude();
  }

  public static double getCurrentLongitude() {
    return locationStore.getCurrentLocation()==null?DEFAULT_LONGITUDE:locationStore.getCurrentLocation().getLongitude();
  }

  /**
   * Builds a looping spinner from the LOADING_IMAGES assets in array order. Each of the 18 frames
   * shows for 56 ms, so one cycle lasts 1008 ms.
   */
  public static AnimationDrawable getLoadingAnimationDrawable() {
    AnimationDrawable animationDrawable=new AnimationDrawable();
    for(int x=0;x<LOADING_IMAGES.length;x++) {
      String imageName=LOADING_IMAGES[x];
      Bitmap bitMap=loadBitmapFromApk(imageName);
      animationDrawable.addFrame(new BitmapDrawable(bitMap), 56);
    }
    animationDrawable.setOneShot(false);
    return animationDrawable;
  }
  
  public static Bitmap loadBitmapFromApk(String imageName) {
    InputStream inputStream=null;
    BufferedInputStream bufferedInputStream=null;
    Bitmap bitmap=null;
    try {
      // Opens the image from the APK's assets folder; a missing asset is logged and the method
      // returns null.
      inputStream=applicationContext.getAssets().open(imageName, AssetManager.ACCESS_STREAMING);
      bufferedInputStream=new BufferedInputStream(inputStream);
      bitmap=BitmapFactory.decodeStream(bufferedInputStream);
    } catch (IOException e) {
      e.printStackTrace();
    } catch(OutOfMemoryError e) {
      System.gc();
      try {
        inputStream=applicationContext.getAssets().open(imageName, AssetManager.ACCESS_STREAMING);
      } catch (IOException e1) {
        e1.printStackTrace();
      }
      bufferedInputStream=new BufferedInputStream(inputStream);
      bitmap=BitmapFactory.decodeStream(bufferedInputStream);
    }
    return bitmap;
  }

  /**
   * Chooses the storage root. With external storage mounted it is
   * <external>/Android/data/<package>; otherwise it is the app's internal files directory. The
   * material and images folders are placed under that root, and hasSDCard records which case
   * applied.
   */
  protected static void recoverData() {
    String defaultPath = File.separator+"Android"+File.separator+"data"+File.separator+applicationContext.getPackageName();
    String path;
    if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      hasSDCard=false;
      path = applicationContext.getFilesDir().getAbsolutePath();
    } else {
      hasSDCard=true;
      File vSDCard = Environment.getExternalStorageDirectory();
      path = vSDCard.getAbsolutePath()+defaultPath;
    }
    BASE_PATH = path;
    MATERIAL_PATH = BASE_PATH+File.separator+"material";
    IMAGE_PATH = BASE_PATH+File.separator+"images";
  }

  public static boolean hasSDCard() {
    // All four path getters compute lazily: the first call to any of them fills in all the path
    // fields, and later calls reuse them even if the storage state changes.
    if(hasSDCard==null) {
      recoverData();
    }
    return hasSDCard;
  }

  protected static String getBasePath() {
    if(BASE_PATH==null) {
      recoverData();
    }
    return BASE_PATH;
  }

  protected static String getMaterialPath() {
    if(MATERIAL_PATH==null) {
      recoverData();
    }
    return MATERIAL_PATH;
  }

  protected static String getImagePath() {
    if(IMAGE_PATH==null) {
      recoverData();
    }
    return IMAGE_PATH;
  }
  
  public static void setAlbumName(String albumName) {
    ALBUM_NAME=albumName;
  }

  /**
   * Recomputed on every call, so a later setAlbumName takes effect right away. The folder is a
   * child of the public Pictures directory, named DEFAULT_ALBUM_NAME unless an album name was set.
   */
  protected static String getPhotoBasePath() {
    if(ALBUM_NAME==null) {
      PHOTO_BASE_PATH=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+File.separator+DEFAULT_ALBUM_NAME;
    } else {
      PHOTO_BASE_PATH=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+File.separator+ALBUM_NAME;
    }
    return PHOTO_BASE_PATH;
  }
  
  public static AiRpassStatus getStatus() {
    return AIRPASS_STATUS;
  }

  /**
   * Extraction target: <material path>/<MATERIAL_KEY>. getPostZipFile puts the downloaded zip
   * beside it as <MATERIAL_KEY>.zip.
   */
  protected static String getPostDiretory() {
    String postDir = AiRpassManagement.getMaterialPath() + File.separator + AiRpassManagement.MATERIAL_KEY;
    return postDir;
  }

  private static String getPostZipFile() {
    String postZipFile = AiRpassManagement.getMaterialPath() + File.separator + AiRpassManagement.MATERIAL_KEY + ".zip";
    return postZipFile;
  }

  /**
   * Prepare for AiRpass
   * <ul>
   *  <li>Check if the post.zip has newer version on the server.</li>
   *  <li>If it's new, download it and unzip it to SD card.</li>
   * </ul>
   * @param progressUpdater handler that receives the initialization progress.
   */
  public static synchronized boolean prepareAiRpass(Handler progressUpdater) throws MaterialNotFoundException {

    // AIRPASS_MODE is a final constant set to CLOSESDK, so this check always passes in this class.
    if (AiRpassManagement.AIRPASS_MODE != AiRpassMode.CLOSESDK) {
      ARLog.d("Not in CLOSESDK mode, do nothing!");
      return false;
    }

    // MATERIAL_LIST is filled by the static initializer. A key with no URL throws instead of
    // returning false, so callers can tell it apart from an ignored call.
    String urlStr = MATERIAL_LIST.get(MATERIAL_KEY);
    if (urlStr == null) {
      throw new MaterialNotFoundException("Material ["+MATERIAL_KEY+"] not found!.");
    }
    
    String postZipFile = getPostZipFile();
    String postDirectory = getPostDiretory();
    
    // synchronized plus the null check means at most one init task is started at a time; the task
    // resets the field when it finishes.
    if (airpassInitTask == null) {
      airpassInitTask = new AiRpassInitTask(urlStr, postZipFile, postDirectory, progressUpdater);
      airpassInitTask.start();
      ARLog.d("Initialization task is starting.");
    } else {
      ARLog.d("Initialization task has already been triggered, return without doing anything.");
    }
    return true;
  }

  /**
   * Extract a zip file in SD Card
   *
   * @param materialFilePath the path in SD Card that store the zip file
   * @param destDir the unzipped files in this folder.
   * @return true if the extract is successful, otherwise return false.
   */
  private static boolean extractZip(String materialFilePath, String destDir, Handler progressUpdater) {
    
    // mkdirs creates the whole chain; for example material/<MATERIAL_KEY> is created even when
    // material itself does not exist yet.
    File outDir = new File(destDir);
    if (!outDir.exists()) {
      outDir.mkdirs();
    }
    
    BufferedOutputStream outputStream = null;
    BufferedInputStream inputStream = null;
    
    try {
      ZipFile zipFile = new ZipFile(materialFilePath);
      int numberOfFile = zipFile.size();

      Enumeration<? extends ZipEntry> entryEnum = zipFile.entries();

      // Extraction covers the last quarter of the progress bar, because the download reports 0–75.
      float progress = 75;
      
      // Every time retrieving a file entry, update the progress value by percentageStep to update the progress bar to end users.
      float percentageStep=(float)25/(float)numberOfFile;

      byte[] buffer = new byte[BUFFER_SIZE];
      while (entryEnum.hasMoreElements()) {
        ZipEntry entry = entryEnum.nextElement();

        File outFile = new File(outDir, entry.getName());
        // An entry name such as "../x" resolves outside outDir. Such an entry makes the whole
        // extraction fail, and files already written stay in place.
        if (!isInsideDirectory(outDir, outFile)) {
          throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
        }

        // Directory entries count toward progress just like files.
        if (entry.isDirectory()) {
          
          ARLog.d("Add a folder: "+outFile.getAbsolutePath());

          outFile.mkdir();

          if (!outFile.exists()) {
            ARLog.w("Directory already exists: "+outFile.getAbsolutePath());
          }

        } else {

          ARLog.d("Add a file: "+outFile.getAbsolutePath());

          InputStream inputStreamTemp = zipFile.getInputStream(entry);
          inputStream = new BufferedInputStream(inputStreamTemp);

          outputStream = new BufferedOutputStream(new FileOutputStream(outFile));
          while(true) {
            int sizeRead= inputStream.read(buffer);
            if (sizeRead == -1) {
              break;
            }
            outputStream.write(buffer, 0, sizeRead);
          }
          outputStream.flush();
          outputStream.close();
          inputStream.close();
        }
        
        // The clamp stops rounding in percentageStep from pushing the bar past 100.
        progress = progress+percentageStep;
        if(progress > 100){
          progress = 100;
        }
        if(progressUpdater!=null){
          Message update=progressUpdater.obtainMessage(AiRpassManagement.INIT_PROGRESS, (int)progress);
          progressUpdater.sendMessage(update);
        }
        
      }
      zipFile.close();
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    } finally {

      // Always delete the zip file after extraction.
      //
      File materialFile = new File(materialFilePath);
      if (materialFile.exists())
        materialFile.delete();
      
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
          return false;
        }
      }
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
          return false;
        }
      }
    }

    return true;
  }

  private static boolean isInsideDirectory(File dir, File file) throws IOException {
    // Canonical paths resolve "..", "." and symlinks, so the prefix test compares real locations.
    String dirPath = dir.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    // The trailing separator stops a sibling such as /m/MarryWedX from matching /m/MarryWed, while
    // the equals check accepts the directory itself.
    String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
    return filePath.equals(dirPath) || filePath.startsWith(prefix);
  }

  /**
   * Check if the local file is up to date.
   *
   * <ul>
   * <li> Get the remote file's "Last-Modified" value.</li>
   * <li> Compare it with the local "Last-Modified"</li>
   * </ul>
   *
   * @param fileURL the full url to the post.zip file
   * @return true if the local file is up to date, otherwise return false.
   */
  protected static boolean isFileUpToDate(String fileURL) {
    // No stored time, for example on a first install or after a failed extraction, means the
    // download must run.
    String modifiedTime = AiRpassManagement.getMaterialPreferences().getString(fileURL, null);

    if (modifiedTime == null) {
      ARLog.d("No local modified time found, assume update needed.");
      return false;
    }

    URL url;
    try {
      url = new URL(fileURL);
    } catch (MalformedURLException e) {
      e.printStackTrace();
      return false;
    }

    HttpURLConnection conn;
    try {
      conn = (HttpURLConnection) url.openConnection();
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }

    try {
      // A HEAD request fetches only the headers, so the check costs no download.
      conn.setRequestMethod("HEAD");
    } catch (ProtocolException e) {
      e.printStackTrace();
      return false;
    }
    // Reading a header performs the request. Network errors raised here are not caught by the
    // checks above, since getHeaderField returns null instead, which leads to false below.
    String remoteModifiedTime = conn.getHeaderField("Last-Modified");

    if (remoteModifiedTime == null) {
      return false;
    }

    // Exact string comparison: any difference in the server's date text, even in formatting,
    // counts as an update.
    return modifiedTime.equals(remoteModifiedTime);
  }

  /**
   * Download the post.zip file from remote server to phone's SD card
   *
   * @param fileURL fullpath to download remote file
   * @param localFilePath fullpath to save the local file.
   */
  protected static String downloadRemoteFile(String fileURL, String localFilePath, Handler progressUpdater) {
    // The parent folder must exist before FileOutputStream can create the file.
    File localFile = new File(localFilePath);
    File localFileDir=localFile.getParentFile();
    
    if(!localFileDir.exists()){
      localFileDir.mkdirs();
    }
    
    try {
      URL downloadURL = new URL(fileURL);
      URLConnection ucon = downloadURL.openConnection();
      // Both headers are read from one connection before the body is streamed, so the stored
      // timestamp matches the bytes downloaded.
      String modifiedTime = ucon.getHeaderField("Last-Modified");
      String contentLength=ucon.getHeaderField("Content-Length");
      int length;
      try {
        // A missing Content-Length gives Integer.valueOf(null), which throws
        // NumberFormatException, so the download is abandoned before any bytes are written.
        length=Integer.valueOf(contentLength);
      } catch(NumberFormatException e) {
        e.printStackTrace();
        return null;
      }

      InputStream input = ucon.getInputStream();
      BufferedInputStream bufferedInput = new BufferedInputStream(input);

      byte[] buffer = new byte[BUFFER_SIZE];
      BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(localFile));
      int currentSizeRead=0;
      while(true) {
        int sizeRead = bufferedInput.read(buffer);
        if(sizeRead==-1) {
          break;
        }
        outputStream.write(buffer, 0, sizeRead);
        currentSizeRead+=sizeRead;
        // Percent of bytes received, scaled into the 0–75 download range. For example, 512 of 1024
        // bytes gives 50, and the multiply by 0.75 below turns it into 37, because the compound
        // assignment truncates back to int.
        int currentProgress=(int)(((float)currentSizeRead/(float)length)*100);
        if(currentProgress<0) {
          currentProgress=0;
        }
        currentProgress*=0.75;
        if(progressUpdater!=null) {
          Message progress=progressUpdater.obtainMessage(INIT_PROGRESS, currentProgress);
          progressUpdater.sendMessage(progress);
        }
      }
      outputStream.flush();
      outputStream.close();
      bufferedInput.close();
      // Only the timestamp string is returned; the written file at localFilePath is the real
      // result.
      return modifiedTime;
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (MalformedURLException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Every failure ends here with null; the output stream is not closed on these paths.
    return null;
  }

  /**
   * LOCATION_MODE records which registration is active, so repeated start calls do not
   * re-register.
   */
  private enum LocationMode {COARSE, ACCURATE}
  
  public static enum AiRpassMode {APP, OPENSDK, CLOSESDK}

  public static enum AiRpassStatus {UNINIT, INITIALIZING, INITED}

  /**
   * Values for Message.what sent to the init Handler; INIT_PROGRESS carries an Integer percent in
   * obj.
   */
  public static final int INIT_PROGRESS = 10000;
  public static final int INIT_FAILED = 10001;
  public static final int INIT_COMPLETE = 10002;

  public static final AiRpassMode AIRPASS_MODE=AiRpassMode.CLOSESDK; 

  /**
   * It the system meet this requirement.
   * <b>True:</b> the system is Android 4.0 or later. <br />
   * <b>False:</b> the system is older than Android 4.0.
   */
  private static boolean deviceSupported = false;

  private static LocationManager locationManager;
  private static LocationStore locationStore;
  private static Criteria coarseCriteria;
  private static Criteria accurateCriteria;

  /**
   * When using power save mode, the minimum time between every location
   * update.<br />
   * <b>Default: 1800000ms (30mins).</b>
   */
  private static long LOCATION_UPDATE_INTERVAL = 1800000;

  /**
   * When using power save mode, the minimum distance between every location
   * udpate.<br />
   * <b>Defaults: 100 meters.</b>
   */
  private static long LOCATION_UPDATE_DISTANCE = 100;

  /**
   * When using high accuracy mode, the minimum time between every location
   * update.<br />
   * <b>Defult: 10000ms.</b>
   */
  private static long LOCATION_UPDATE_INTERVAL_HIGH = 10000;

  /**
   * When using high accuracy mode, the minimum distance between every location
   * udpate.<br />
   * <b>Defaults: 100 meters.</b>
   */
  private static long LOCATION_UPDATE_DISTANCE_HIGH = 100;
  
  /**
   * Null until the first start call and after re-initialization, so the coarse start always
   * registers then.
   */
  private static LocationMode LOCATION_MODE;

  /**
   * if cant get gps location
   * <b>Defaults 25.033778</b>
   */
  private static double DEFAULT_LATITUDE=25.033778;
  private static double DEFAULT_LONGITUDE=121.565180;

  /**
   * Filled together by recoverData on first use; see the lazy getters above.
   */
  private static String BASE_PATH;
  private static String MATERIAL_PATH;
  private static String IMAGE_PATH;
  private static Boolean hasSDCard;
  private static String PHOTO_BASE_PATH;
  /**
   * Chunk size shared by download and extraction copy loops.
   */
  private static int BUFFER_SIZE=4096;


  /**
   * Material key
   */
  private static final String MATERIAL_KEY = "MarryWed";

  private static String FEEDBACK_HOST = "feedback-host.example";

  private static final String ANDROID_AIRPASS_FEEDBACK_APP_ID = "YOUR_ANDROID_AIRPASS_FEEDBACK_APP_ID";

  private static final String MarryWed_FEEDBACK_APP = "YOUR_FEEDBACK_APP_ID";

  public static boolean suspended = false;
  
  private static Application applicationContext;

  /**
   * Holder for whichever DisplayTarget was last reported; the setter and getter here do no
   * checking.
   */
  private static DisplayTarget currentDetectedTarget;

  private static String DEFAULT_ALBUM_NAME="airpass";
  private static String ALBUM_NAME;
  
  private static String[] LOADING_IMAGES= {
      "r1.png","r2.png","r3.png","r4.png","r5.png","r6.png","r7.png","r8.png","r9.png","r10.png",
      "r11.png", "r12.png", "r13.png", "r14.png", "r15.png", "r16.png", "r17.png", "r18.png"
  };

  /**
   * Maps a material key to its zip URL; prepareAiRpass looks up MATERIAL_KEY here.
   */
  private static HashMap<String, String> MATERIAL_LIST = new HashMap<String, String>();
  
  static {
    // Initialize the material list
    MATERIAL_LIST.put(MATERIAL_KEY, "http://materials.example/material/WeddingParty.zip");
  }

  /**
   * Written by the init task thread and read through getStatus(); it starts as UNINIT.
   */
  private static AiRpassStatus AIRPASS_STATUS = AiRpassStatus.UNINIT;
  private static AiRpassInitTask airpassInitTask = null;

  public static List<String> getMaterialList() {
	return null;
  }
  
  private static ARViewActivity arViewActivity;
  
  public static void setCurrentARViewActivity(ARViewActivity arViewActivity){
	  AiRpassManagement.arViewActivity = arViewActivity;
  }
  
  public static void setCurrentDetectedTarget(DisplayTarget target){
	  AiRpassManagement.currentDetectedTarget = target;
  }
  
  public static DisplayTarget getCurrentDetectedTarget(){
	  return AiRpassManagement.currentDetectedTarget;
  }
  
  /**
   * Delegates straight to ARViewActivity's static setter and does not touch the stored
   * arViewActivity.
   */
  public static void setFirstView(boolean value){
	  ARViewActivity.setFirstView(value);
  }

}
