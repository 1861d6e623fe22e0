/*
 * Holds one AR target's settings, parsed once from its trackable JSON object, and drives the media
 * attached to it: video through VideoPlayerHelper, flat textures loaded from files under a
 * material base directory, background music through AiRpassService, and a jPCT 3D model built on a
 * background task. The constructor reads the JSON and prepares type-specific state, and later
 * calls such as initializeTextures, setupVideoSurface, loadVideo and loadObject act on that state.
 * Native methods keyed by the target name share tracking, video texture, video status and
 * object-loading state with native code. Two static booleans are shared by all instances: one
 * makes loadVideo skip while another target's video is loaded, and the other records whether a
 * share button is in front.
 */
package tw.net.quavalin.airpass.ar;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;

import com.threed.jpct.Loader;
import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.TextureManager;
import com.threed.jpct.util.BitmapHelper;
import com.threed.jpct.util.MemoryHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayTarget {

    /**
     * Selects the jPCT loader used in doInBackground and is set from the trackable's "model_type"
     * string, where "3DS" maps to MAX3DS; doInBackground has loading branches only for MD2 and
     * OBJ.
     */
    private enum ModelType3D {
        MD2,
        OBJ,
        MAX3DS
    }

    /**
     * Load stage of this target's textures; initializeTextures moves it to DATA_READY, and the
     * other stages are set only through setTextureStatus.
     */
    public enum TextureStatus {
        UNINIT,
        DATA_INITING,
        DATA_READY,
        TEXTURE_READY
    }

    /**
     * Maps the JSON "type" string to a DisplayTargetType; a string missing from this map yields a
     * null targetType, which skips all type-specific setup in the constructor.
     */
    private static HashMap<String, DisplayTargetType> TargetTypeMap = new HashMap<String, DisplayTargetType>();
    static {

        TargetTypeMap.put("YOUTUBE", DisplayTargetType.YOUTUBE);
        TargetTypeMap.put("LOCAL_MOVIE", DisplayTargetType.LOCAL_MOVIE);
        TargetTypeMap.put("WEBVIEW", DisplayTargetType.WEBVIEW);
        TargetTypeMap.put("REMOTE_MUSIC_PLAYLIST", DisplayTargetType.REMOTE_MUSIC_PLAYLIST);
        TargetTypeMap.put("MODEL3D", DisplayTargetType.MODEL3D);
        TargetTypeMap.put("HTTP_MOVIE_STREAMING", DisplayTargetType.HTTP_MOVIE_STREAMING);
        TargetTypeMap.put("MOVIE_PLAYLIST", DisplayTargetType.MOVIE_PLAYLIST);
        TargetTypeMap.put("BUTTON_TARGET", DisplayTargetType.BUTTON_TARGET);
        TargetTypeMap.put("MOVIE_STREAMING", DisplayTargetType.MOVIE_STREAMING);
        TargetTypeMap.put("PHOTOGALLERY", DisplayTargetType.PHOTOGALLERY);
        TargetTypeMap.put("PHOTOFRAME", DisplayTargetType.PHOTOFRAME);
        TargetTypeMap.put("QUESTION", DisplayTargetType.QUESTION);
        TargetTypeMap.put("BUTTON_TARGET_2D", DisplayTargetType.BUTTON_TARGET_2D);
        TargetTypeMap.put("CALENDAR", DisplayTargetType.CALENDAR);
        TargetTypeMap.put("QUESTION_INTRO", DisplayTargetType.QUESTION_INTRO);

    }

    private Activity activity;
    private String targetName;
    private String youtubeURL;
    private DisplayTargetType targetType;
    private String targetTypeString;
    private VideoPlayerHelper videoPlayerHelper;
    private JSONObject trackable;
    private JSONObject locationCheck;
    // 3D model
    private Object3D modelObject;

    // native pointer
    private long nativeDisplayTargetPointer;

    // textures
    private HashMap<String, Texture> textures;
    private String movieURL; // in local movie mode
    private String materialBase; // path of material base
    private String musicURL; // music url or path
    private JSONArray buttons;
    private boolean tracked = false;

    // video playback rendering
    private float[] texCoordTransformationMatrix;
    private boolean videoHasBeenLoaded = false;
    private boolean texturesLoaded = false;

    // track time
    private long trackedTimestamp = -1L;

    /**
     * Static, so this is one value for all targets even though it is read and written through
     * instance methods.
     */
    private static boolean hasShareBtnInFront = false;

    // 3D model
    private String[] modelTextures = new String[0];
    private SimpleVector lightMovement;
    private float attenuation;
    private float objectScale;
    private ModelType3D modelType;

    // object3D
    private boolean objectLoading = false;
    /**
     * Read from the optional "non_auto_dismiss" key and stays false when that key is absent.
     */
    public boolean non_auto_dismiss = false;
    private boolean boardAvailable = false;
    private boolean relatedListAvailable = false;
    private boolean shareBtnAvailable = false;
    private boolean isShareBtnAdd = false;
    private boolean objectAdded = false;

    // texture status
    private TextureStatus textureStatus = TextureStatus.UNINIT;

    /**
     * Shared by all instances: loadVideo sets it, and unloadVideo, resetVideoStatus and finalize
     * clear it, so while it is set other targets skip loading unless their helper is in an error
     * state.
     */
    private static boolean oneLoaded = false;

    public static void resetVideoStatus() {

        oneLoaded = false;

    }

    /**
     * Parses obj once; any JSONException, for example from a missing "type" key, is caught at the
     * end, so every field after the failing read keeps its default. material_base is the directory
     * against which relative file names in the JSON are resolved.
     */
    public DisplayTarget(String target_name, JSONObject obj, String material_base,
            Activity activity) {

        targetName = target_name;
        trackable = obj;
        this.activity = activity;
        materialBase = material_base;
        textures = new HashMap<String, Texture>();

        try {
            // A type not in TargetTypeMap gives null here, yet the music, board, related and
            // sharing checks below still run.
            targetType = TargetTypeMap.get(obj.getString("type"));
            targetTypeString = obj.getString("type");
            if(obj.has("non_auto_dismiss")) {
            	non_auto_dismiss = obj.getBoolean("non_auto_dismiss");
            	Log.d("hihi", "non_auto_dismiss = " + non_auto_dismiss);
            }
            if (targetType != null) {
                // additional preparation for each type
                if (targetType == DisplayTargetType.LOCAL_MOVIE
                        || targetType == DisplayTargetType.MOVIE_STREAMING
                        || targetType == DisplayTargetType.MOVIE_PLAYLIST
                        || targetType == DisplayTargetType.HTTP_MOVIE_STREAMING) {
                    // video player
                    videoPlayerHelper = new VideoPlayerHelper();
                    // Video types get their own player helper and a 16-float buffer that
                    // getSurfaceTextureTransformMatrix fills with the 4x4 surface texture
                    // transform.
                    videoPlayerHelper.init();
                    videoPlayerHelper.setActivity(activity);
                    texCoordTransformationMatrix = new float[16];

                    // Playback starts paused at position 0 with on-texture mode assumed;
                    // setupVideoSurface may switch the mode to FULLSCREEN before loadVideo passes
                    // these values to the helper.
                    seekPosition = 0;
                    shouldPlayImmediately = false;
                    mediaType = VideoPlayerHelper.MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;

                    lostTrackingSince = -1;

                    // LOCAL_MOVIE resolves "file" against materialBase, the two streaming types
                    // use "url" unchanged, and MOVIE_PLAYLIST plays "complete_movie".
                    if (targetType == DisplayTargetType.LOCAL_MOVIE) {
                        // local movie file
                        movieURL = (new File(materialBase, obj.getString("file")))
                                .getAbsolutePath();
                    } else if (targetType == DisplayTargetType.MOVIE_STREAMING
                            || targetType == DisplayTargetType.HTTP_MOVIE_STREAMING) {
                        // remote streaming
                        movieURL = obj.getString("url");
                    } else if (targetType == DisplayTargetType.MOVIE_PLAYLIST) {
                        // playlist: use the complete movie as URL
                        movieURL = obj.getString("complete_movie");
                    }

                } else if (targetType == DisplayTargetType.YOUTUBE) {
                    // youtube player
                    if (obj.has("url")) {
                        youtubeURL = obj.getString("url");
                    }
                } else if (targetType == DisplayTargetType.BUTTON_TARGET) {
                    buttons = trackable.getJSONArray("buttons");
                } else if (targetType == DisplayTargetType.MODEL3D) {

                    // here we prepare some 3D model stuff
                    JSONObject jObj = null;
                    // getTrackableDouble returns 0 when "scale" is absent, so 0 is treated as
                    // missing and replaced by 1; a value in config.Android.scale overrides both.
                    double scale = this.getTrackableDouble("scale");

                    if (scale == 0) { // not initialized, maybe no such field
                        scale = 1f;
                    }

                    ARLog.d("Target name : " + this.targetName);
                    // If config or config.Android is missing, the exception is caught: scale keeps
                    // its earlier value, lightMovement stays null and attenuation stays 0, rather
                    // than the -1 used when only "light" is missing.
                    try {
                        jObj = this.getTrackable().getJSONObject("config")
                                .getJSONObject("Android");
                        if (jObj.has("scale")) {
                            scale = jObj.getDouble("scale");
                        }

                        if (jObj.has("light")) {
                            JSONObject lightObj = jObj.getJSONObject("light");
                            lightMovement = new SimpleVector(lightObj.getDouble("x"),
                                    lightObj.getDouble("y"),
                                    lightObj.getDouble("z"));
                            attenuation = (float) lightObj.getDouble("attenuation");

                        } else {

                            // No light settings: a zero light offset and an attenuation of -1.
                            lightMovement = new SimpleVector(0f, 0f, 0f);
                            attenuation = -1;

                        }

                    } catch (JSONException je) {
                        je.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    objectScale = (float) scale;
                    // An unrecognised model_type leaves modelType null, and then doInBackground
                    // builds no model and reports null.
                    if (this.getTrackable().has("model_type")) {
                        String type = this.getTrackableString("model_type");

                        if (type.equals("MD2")) {
                            modelType = ModelType3D.MD2;
                        } else if (type.equals("OBJ")) {
                            modelType = ModelType3D.OBJ;
                        } else if (type.equals("3DS")) {
                            modelType = ModelType3D.MAX3DS;
                        }
                    }

                    // Texture names are kept relative; doInBackground resolves each against
                    // materialBase and registers it in the jPCT TextureManager under this same
                    // name.
                    if (this.getTrackable().has("textures")) {
                        JSONArray t = this.getTrackable().getJSONArray("textures");

                        modelTextures = new String[t.length()];

                        for (int x = 0; x < t.length(); x++) {
                            modelTextures[x] = t.getString(x);
                        }
                    }

                }

            }

            // Music, board, related and sharing settings are read whatever the target type,
            // including an unknown one.
            if (trackable.has("background_music")) {
                musicURL = trackable.getString("background_music");
            }

            if (trackable.has("mute_background_music")) {
                muteBackgroundMusic = trackable.getBoolean("mute_background_music");
            }

            // if target has board setting, set a flag here
            if (trackable.has("board")) {
                // Board and related list are enabled only for types outside this list; a null
                // targetType passes every inequality, so it enables them too.
                if (targetType != DisplayTargetType.PHOTOFRAME
                        && targetType != DisplayTargetType.PHOTOGALLERY
                        && targetType != DisplayTargetType.REMOTE_MUSIC_PLAYLIST
                        && targetType != DisplayTargetType.QUESTION
                        && targetType != DisplayTargetType.BUTTON_TARGET_2D
                        && targetType != DisplayTargetType.CALENDAR
                        && targetType != DisplayTargetType.QUESTION_INTRO) {

                    boardAvailable = true;
                }
            }

            // related list
            if (trackable.has("related")) {
                // Same exclusion list as for the board.
                if (targetType != DisplayTargetType.PHOTOFRAME
                        && targetType != DisplayTargetType.PHOTOGALLERY
                        && targetType != DisplayTargetType.REMOTE_MUSIC_PLAYLIST
                        && targetType != DisplayTargetType.QUESTION
                        && targetType != DisplayTargetType.BUTTON_TARGET_2D
                        && targetType != DisplayTargetType.CALENDAR
                        && targetType != DisplayTargetType.QUESTION_INTRO) {

                    relatedListAvailable = true;
                }
            }

            // Sharing only needs the key to be present; its value is not read.
            if (trackable.has("sharing")) {
                shareBtnAvailable = true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void setTextureStatus(TextureStatus status) {
        textureStatus = status;
    }

    public TextureStatus getTextureStatus() {
        return textureStatus;
    }

    public boolean hasBoard() {
        return boardAvailable;
    }

    public boolean hasRelatedList() {
        return relatedListAvailable;
    }

    public boolean hasShareBtn() {
        return shareBtnAvailable;
    }

    public boolean isShareBtnAdd() {
        return isShareBtnAdd;
    }

    public void setShareBtnStatus(boolean isAdd) {
        isShareBtnAdd = isAdd;
    }

    /**
     * Writes the static flag, so every DisplayTarget sees the change.
     */
    public void setShareBtnInFront(boolean inFront) {
        hasShareBtnInFront = inFront;
    }

    public boolean hasShareBtnInFront() {
        return hasShareBtnInFront;
    }

    /*
     * 3D model stuff
     */
    public Object3D getModelObject() {

        return modelObject;

    }

    // music
    private boolean muteBackgroundMusic;

    public boolean isMuteBackgroundMusic() {
        return muteBackgroundMusic;
    }

    /**
     * Does nothing when the trackable has no "background_music" or no service is given.
     */
    public void startMusic(AiRpassService service) {
        if (musicURL != null) {
            if (service != null) {
                service.playTargetMusic(musicURL);
            }
        }
    }

    /**
     * Stops through the service whether or not this target has music; service must be non-null
     * here.
     */
    public void stopMusic(AiRpassService service) {
        service.stopTargetMusic();
    }

    // textures
    public Texture getTexture(String textureName) {
        // Returns null for a name that initializeTextures did not load; names are fixed keys such
        // as "frontTexture" or "sideTexture_0".
        return textures.get(textureName);
    }

    // native interface
    public void sayHello() {
        sayHelloNatively(nativeDisplayTargetPointer);
    }

    private native void sayHelloNatively(long Ptr);

    // trackable values
    public String getTrackableString(String key) {
        String ret = null;

        try {
            ret = trackable.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public double getTrackableDouble(String key) {
        double ret = 0;

        try {
            ret = trackable.getDouble(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public JSONArray getTrackableArray(String key) {
        JSONArray ret = null;

        try {
            ret = trackable.getJSONArray(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    // fields
    public String getTargetName() {
        return targetName;
    }

    public String getYouTubeURL() {
        return youtubeURL;
    }

    public DisplayTargetType getTargetType() {
        return targetType;
    }

    // video player
    public VideoPlayerHelper getVideoPlayerHelper() {
        return videoPlayerHelper;
    }

    /**
     * Loads each optional image key into textures under a fixed name, resolving file names against
     * materialBase. A JSONException stops the remaining loads, yet the status is still set to
     * DATA_READY, so any lookup may return null.
     */
    public void initializeTextures() {
        // textures
        try {
            if (trackable.has("first_frame")) {
                String first_frame_path = trackable.getString("first_frame");

                Texture t = Texture.loadTextureFromAbsolutePath(
                        new File(materialBase, first_frame_path).getAbsolutePath());

                textures.put("videoFirstFrame", t);

            }

            if (trackable.has("overlay")) {
                String textureFile = trackable.getString("overlay");

                Texture t = Texture.loadTextureFromAbsolutePath(
                        new File(materialBase, textureFile).getAbsolutePath());

                textures.put("overlayTexture", t);
            }

            /*
             * load all books/slides textures here
             */
            if (trackable.has("front")) {
                String textureFile = trackable.getString("front");

                Texture t = Texture.loadTextureFromAbsolutePath(
                        new File(materialBase, textureFile).getAbsolutePath());

                textures.put("frontTexture", t);

            }

            if (trackable.has("left")) {
                String textureFile = trackable.getString("left");

                Texture t = Texture.loadTextureFromAbsolutePath(
                        new File(materialBase, textureFile).getAbsolutePath());

                textures.put("leftTexture", t);

            }

            if (trackable.has("right")) {
                String textureFile = trackable.getString("right");

                Texture t = Texture.loadTextureFromAbsolutePath(
                        new File(materialBase, textureFile).getAbsolutePath());

                textures.put("rightTexture", t);

            }

            if (trackable.has("side_textures")) {
                // this is a photo frame or photo gallery case

                JSONObject sideTextures = trackable.getJSONObject("side_textures");

                JSONArray textureNames = sideTextures.getJSONArray("textures");

                // Textures are stored by list index: a list ["a.png", "b.png"] becomes
                // sideTexture_0 and sideTexture_1.
                for (int x = 0; x < textureNames.length(); x++) {

                	String textureFile = textureNames.getString(x);

                    Texture t = Texture.loadTextureFromAbsolutePath(
                            new File(materialBase, textureFile).getAbsolutePath());

                    textures.put("sideTexture_" + x, t);

                    ARLog.d("SIDE texture name: sideTexture_" + x);
                }

            }
            
            if (trackable.has("row_textures")) {
                // this is a photo frame or photo gallery case

                JSONObject rowTextures = trackable.getJSONObject("row_textures");

                JSONArray textureNames = rowTextures.getJSONArray("textures");

                // Same indexing as the side textures, with the prefix rowTexture_.
                for (int x = 0; x < textureNames.length(); x++) {

                	String textureFile = textureNames.getString(x);

                    Texture t = Texture.loadTextureFromAbsolutePath(
                            new File(materialBase, textureFile).getAbsolutePath());

                    textures.put("rowTexture_" + x, t);

                    ARLog.d("ROW texture name: rowTexture_" + x);
                }

            }

            // BUTTON_TARGET reads "buttons" again here, in addition to the constructor, but only
            // when a "file" overlay is present.
            if (targetType == DisplayTargetType.BUTTON_TARGET) {
                if (trackable.has("file")) {
                    String textureFile = trackable.getString("file");
                    Texture t = Texture.loadTextureFromAbsolutePath(
                            new File(materialBase, textureFile).getAbsolutePath());
                    textures.put("targetOverlay", t);

                    buttons = trackable.getJSONArray("buttons");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        textureStatus = TextureStatus.DATA_READY;

    }

    // force initial video dimension setting
    public void setupVideoSurface() {

        // Needs the native side to have a video texture for this target name; the helper tries to
        // attach a surface texture to that id, and the result chooses the media mode that
        // loadVideo later passes on.
        int texture_id = getVideoTexture();
        ARLog.d("Target: " + targetName + " gets Texture [" + texture_id + "]");

        // setup on texture first
        boolean support_on_texture = this.videoPlayerHelper.setupSurfaceTexture(texture_id);
        if (support_on_texture) {
            ARLog.d(targetName + ": ON_TEXTURE_FULLSCREEN");
            mediaType = VideoPlayerHelper.MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;

        } else {
            ARLog.d(targetName + ": FULLSCREEN");
            mediaType = VideoPlayerHelper.MEDIA_TYPE.FULLSCREEN;
        }
    }

    public int seekPosition;
    private boolean shouldPlayImmediately;
    private VideoPlayerHelper.MEDIA_TYPE mediaType;

    public int currentVideoPosition;
    public boolean videoWasPlaying;
    public long lostTrackingSince;

    /**
     * Meant for video types, since videoPlayerHelper is created only for them.
     */
    public void loadVideo() {
        // load the movie only once
        // when there are multiple video targets

        if (!oneLoaded || videoPlayerHelper.isErrorState) {
            ARLog.d("loadVideo :" + targetName + " - " + movieURL);

            oneLoaded = true;
            videoHasBeenLoaded = true;
            videoPlayerHelper.load(movieURL, mediaType, shouldPlayImmediately, seekPosition);
        }
    }

    public void unloadVideo() {
        // Only a target that loaded clears the shared flag, so unloading a target that never
        // loaded leaves another target's load marked.
        if (videoHasBeenLoaded) {
            ARLog.d("unloadVideo :" + targetName + " - " + movieURL);
            videoPlayerHelper.unload();
            videoHasBeenLoaded = false;
            oneLoaded = false;
        }
    }

    // native methods
    private native void setVideoStatus(String target_name, int status);

    private native void setVideoDimensions(String target_name, float video_w, float video_h,
            float[] matrix);

    private native boolean isTracking(String target_name);

    private native int getVideoTexture(String target_name);

    /*
     * Jobs
     */
    public void setVideoStatus(int status) {
        this.setVideoStatus(targetName, status);
    }

    public void setVideoDimensions() {
        // Sends the helper's current width and height along with a freshly filled transform
        // matrix.
        this.setVideoDimensions(targetName, videoPlayerHelper.getVideoWidth(),
                videoPlayerHelper.getVideoHeight(), getSurfaceTextureTransformMatrix());
    }

    /**
     * Wraps the native check and keeps trackedTimestamp as the wall-clock millis at which the
     * current tracking run began: tracked at 1000 ms and still tracked at 1500 ms leaves 1000, and
     * the first untracked call resets it to -1.
     */
    public boolean isTracking() {
        boolean ret = isTracking(targetName);

        if (trackedTimestamp < 0 && ret) {

            Time now = new Time();
            now.setToNow();
            trackedTimestamp = now.toMillis(false);
            ARLog.d("Target is tracked from " + trackedTimestamp);
        }

        if (!ret) {
            trackedTimestamp = -1;
        }

        return ret;
    }

    /**
     * Returns -1 when the target is not tracked or isTracking has not seen tracking since the last
     * reset.
     */
    public long getTrackedTime() {
        return trackedTimestamp;
    }

    public void resetTrackedTime() {
        trackedTimestamp = -1;
    }

    public JSONObject getTrackable() {

        return trackable;

    }

    /**
     * Indexes into "buttons"; returns null when there is no array or the index is out of range.
     */
    public JSONObject getButton(int id) {
        if (buttons != null) {
            try {
                return buttons.getJSONObject(id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Keeps the Java flag that guards loadObject and mirrors the value to native code, which
     * isObjectLoading reads.
     */
    public void setObjectLoading(boolean flag) {

        objectLoading = flag;
        setObjectLoading(targetName, flag);

    }

    public native boolean isObjectLoading();

    private native void setObjectLoading(String name, boolean flag);

    public int getVideoTexture() {
        return getVideoTexture(targetName);
    }

    /**
     * Fills and returns the same array on each call, so a caller holding an earlier result sees it
     * overwritten.
     */
    public float[] getSurfaceTextureTransformMatrix() {
        videoPlayerHelper.getSurfaceTextureTransformMatrix(texCoordTransformationMatrix);
        return texCoordTransformationMatrix;
    }

    /*
     * Getters for model stuffs
     */
    public float getAttenuation() {
        return attenuation;
    }

    /**
     * Null if config.Android was missing when the constructor ran.
     */
    public SimpleVector getLightMovement() {
        return lightMovement;
    }

    // absolute distance between two coordinates
    private static float distance(float a, float b) {

        // Every branch gives |a - b|: for a = -1 and b = -4, a > b, so the result is 4 - 1 = 3.
        if (a >= 0 && b >= 0) {
            return a > b ? a - b : b - a;
        } else if (a < 0 && b < 0) {
            return a > b ? Math.abs(b) - Math.abs(a) : Math.abs(a) - Math.abs(b);
        }

        return a > b ? a - b : b - a;
    }

    /**
     * Builds the jPCT model off the UI thread and hands it to the handler; params[0] is the model
     * path and the optional params[1] is the OBJ material path, both relative to materialBase.
     */
    private class AsyncObjectLoadTask extends AsyncTask<String, Float, Object3D> {

        private Handler objectHandler;

        public AsyncObjectLoadTask(Handler h) {
            objectHandler = h;
        }

        /**
         * Returns null for a null path, or after printing the error when the file cannot be
         * opened.
         */
        private FileInputStream createFileInputStream(String path) {
            if (path == null) {
                return null;
            }

            String file = getAbsoluteFilePath(path);

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
            } catch (FileNotFoundException fe) {
                fe.printStackTrace();
            }

            return fis;
        }

        @Override
        protected Object3D doInBackground(String... params) {
            Object3D ret = null;

            // A model already built is returned as is, so repeated loads reuse it.
            if (params.length > 0 && modelObject == null) {
                String objectPath = params[0];
                InputStream is = createFileInputStream(objectPath);

                // Each texture is registered under its relative file name, replacing any entry
                // with the same name; a texture that fails to decode is skipped.
                for (String textureName : modelTextures) {
                    if (textureName != null) {
                        ARLog.d("Loading texture: " + textureName);

                        InputStream t_stream = createFileInputStream(textureName);

                        com.threed.jpct.Texture t = null;
                        try {

                            t = new com.threed.jpct.Texture(BitmapHelper.loadImage(t_stream));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (t != null) {
                            if (!TextureManager.getInstance().containsTexture(textureName)) {
                                TextureManager.getInstance().addTexture(textureName, t);
                            } else {
                                ARLog.d("OBJ Texture: " + textureName + " exists!! replace it anyway");
                                TextureManager.getInstance().replaceTexture(textureName, t);
                            }
                        }
                    }
                }

                if (modelType == ModelType3D.MD2) {
                    ARLog.d("MD2 Model loading");

                    ret = Loader.loadMD2(is, objectScale);

                    try {

                        // Applies, in list order, each listed name now in the TextureManager,
                        // including names that another target registered.
                        for (String textureName : modelTextures) {

                            if (TextureManager.getInstance().containsTexture(textureName)) {
                                ret.setTexture(textureName);
                            }
                        }

                        // strip drops data not needed once the object is built, build prepares it
                        // for rendering, and MemoryHelper.compact then asks for memory to be
                        // reclaimed.
                        ret.strip();
                        ret.build();
                        MemoryHelper.compact();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (modelType == ModelType3D.OBJ) {
                    InputStream mtl = null;

                    if (params.length > 1) {
                        String mtlPath = params[1];
                        mtl = createFileInputStream(mtlPath);
                    }
                    // OBJ files may yield several parts; they are merged into one object, no
                    // texture name is set on it here, and mtl may be null.
                    Object3D[] model = Loader.loadOBJ(is, mtl, objectScale);
                    ARLog.d("OBJ object number: " + model.length);
                    ARLog.d("Directly merge all, and don't set texture");
                    ret = Object3D.mergeAll(model);

                    ret.strip();
                    ret.build();
                    MemoryHelper.compact();
                }

                // With no model, for example when modelType is null, loading ends and null is
                // reported.
                if (ret == null) {
                    setObjectLoading(false);
                    return null;
                }

                try {
                    JSONObject jObj = null;
                    // Placement comes from config.Android; if it is missing, the exception skips
                    // translation and rotation, but the model is still kept.
                    jObj = getTrackable().getJSONObject("config").getJSONObject("Android");

                    SimpleVector r = new SimpleVector();
                    SimpleVector t = new SimpleVector();

                    if (jObj.has("rotation_vector")) {
                        JSONArray rotation = jObj.getJSONArray("rotation_vector");
                        r = new SimpleVector();
                        r.x = (float) rotation.getDouble(0);
                        r.y = (float) rotation.getDouble(1);
                        r.z = (float) rotation.getDouble(2);
                    }
                    if (jObj.has("translation_vector")) {
                        JSONArray translation = jObj.getJSONArray("translation_vector");
                        t = new SimpleVector();
                        t.x = (float) translation.getDouble(0);
                        t.y = (float) translation.getDouble(1);
                        t.z = (float) translation.getDouble(2);
                    }

                    // jPCT returns the box as minX, maxX, minY, maxY, minZ, maxZ, so each pair
                    // gives the extent along one axis.
                    float[] box = ret.getMesh().getBoundingBox();

                    float x_dim = distance(box[1], box[0]);
                    float y_dim = distance(box[3], box[2]);
                    float z_dim = distance(box[5], box[4]);

                    ARLog.d("Box X: " + x_dim + ", Y: " + y_dim + ", Z: " + z_dim + " -- translation X: " + t.x + ", Y: " + t.y + ", Z: " + t.z);

                    // Translation is in units of the model's size: a box from -2 to 3 in x (width
                    // 5) with a translation_vector x of 0.5 moves it 2.5 units. Rotations are in
                    // degrees, applied X, then Y, then Z, after the move.
                    ret.translate(t.x * x_dim, t.y * y_dim, t.z * z_dim);
                    ret.rotateX((float) Math.toRadians(r.x));
                    ret.rotateY((float) Math.toRadians(r.y));
                    ret.rotateZ((float) Math.toRadians(r.z));
                    ret.setLighting(0);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Cached, so later loads return this object.
                modelObject = ret;
                setObjectLoading(false);
            } else {
                setObjectLoading(false);
                ret = modelObject;
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Object3D result) {
            // onPostExecute runs on the UI thread and calls handleMessage directly, so the handler
            // code runs at once on this thread instead of being queued; result may be null.
            Message msg = objectHandler.obtainMessage();
            msg.obj = result;

            ARLog.d("3DModel: let's get loaded!");
            objectHandler.handleMessage(msg);
        }
    }

    /**
     * Synchronized around the objectLoading check, so two calls cannot both start a task;
     * doInBackground clears the flag when loading ends.
     */
    public synchronized void loadObject(Handler objectHandler) {
        // skip while a load is already in progress

        if (!objectLoading) {
            ARLog.d("OBJ: Start to load 3D model.");

            setObjectLoading(true);

            AsyncObjectLoadTask loader = new AsyncObjectLoadTask(objectHandler);
            String objectPath = getTrackableString("model");

            // Only OBJ passes a material path, and only when "model_mtl" exists;
            // getTrackableString gives null otherwise.
            if (modelType == ModelType3D.OBJ) {
                String mtlPath = getTrackableString("model_mtl");

                ARLog.d("Starting to load OBJ: " + objectPath + " - " + mtlPath);

                if (mtlPath != null) {
                    loader.execute(objectPath, mtlPath);
                } else {
                    loader.execute(objectPath);
                }
            } else {
                loader.execute(objectPath);
            }

        }

    }
    
    public boolean isTracked() {
        return tracked;
      }
      
    public void setTracked() {
    	// Uses the native check directly, so trackedTimestamp is not updated here.
    	tracked = isTracking(targetName);
    }
    
    public void resetTracked() {
    	tracked = false;
    }
    
    public boolean isObjectAdded() {
        return objectAdded;
      }
      
    public void setObjectAdded(boolean flag) {
    	objectAdded = flag;
    }

    public String getAbsoluteFilePath(String path) {
        // Resolves a relative path against materialBase, as every texture and model load in this
        // class does.
        return new File(materialBase, path).getAbsolutePath();
    }

    @Override
    protected void finalize() throws Throwable {
    	
    	// Clears the texture map and releases the shared video flag when this target is collected.
    	textures.clear();
    	textures = null;
    	oneLoaded = false;
        super.finalize();
    }

	public void setLocationCheck(JSONObject json) {
		// Stored here only; this class never reads it.
		this.locationCheck = json;
	}

	public JSONObject getLocationCheck() {
		return this.locationCheck;
	}
}
