/*
 * Holds the string tags for user feedback events in the AR view and sends them with a JSON message
 * about the target that AiRpassManagement currently reports as detected. Each
 * feedbackWithCurrentTarget overload looks up that target first and sends nothing when it is null.
 * Otherwise it builds a FeedbackLog with the tag and a message and hands it to the feedback client
 * for the "ARVIEW" scenario. The message is either built by generateTargetMessage, which nests the
 * target name and optional key/value pairs under "trackable", or is a caller-supplied JSON object
 * sent as is.
 */
package tw.net.quavalin.airpass.ar;

import org.json.JSONException;
import org.json.JSONObject;

import tw.net.quavalin.gaea.feedback.client.FeedbackClient;
import tw.net.quavalin.gaea.feedback.pojo.FeedbackLog;

public class AiRpassFeedback {

    /* POST PROCESSING  */
    // 相機啟動與關閉
    public static final String USER_OPEN_CAMERA     =   "USER_OPEN_CAMERA";
    public static final String USER_CLOSE_CAMERA    =   "USER_CLOSE_CAMERA";

    // 拍照
    public static final String USER_TAKE_PHOTO_OF_POST    =   "USER_TAKE_PHOTO_OF_POST";
    public static final String USER_TAKE_PHOTOFRAME    =   "USER_TAKE_PHOTOFRAME";

    // 分享
    public static final String USER_PREPARE_SHARE_GALLERY_FULLSCREEN =   "USER_PREPARE_SHARE_GALLERY_FULLSCREEN";
    public static final String USER_PREPARE_SHARE_PHOTOFRAME =   "USER_PREPARE_SHARE_PHOTOFRAME";
    public static final String USER_PREPARE_SHARE_GALLERY_OVERLAY    =   "USER_PREPARE_SHARE_GALLERY_OVERLAY";

    public static final String USER_SHARE_PHOTO  =   "USER_SHARE_PHOTO";
    public static final String USER_SHARE_PHOTO_SUCCESS  =   "USER_SHARE_PHOTO_SUCCESS";
    public static final String USER_SHARE_PHOTO_FAIL     =   "USER_SHARE_PHOTO_FAIL";

    // 存照片到相簿
    public static final String USER_DID_SAVE_PHOTO_TO_ALBUM_FULLSCREEN =   "USER_DID_SAVE_PHOTO_TO_ALBUM_FULLSCREEN";
    public static final String USER_DID_SAVE_PHOTO_TO_ALBUM_OVERLAY =   "USER_DID_SAVE_PHOTO_TO_ALBUM_OVERLAY";

    /* DETECT APIs */
    public static final String USER_BUTTON_TARGET_DETECTED         =        "USER_BUTTON_TARGET_DETECTED";
    public static final String USER_BUTTON_TARGET_2D_DETECTED      =        "USER_BUTTON_TARGET_2D_DETECTED";
    public static final String USER_MODEL3D_DETECTED        =        "USER_MODEL3D_DETECTED";
    public static final String USER_WEBVIEW_DETECTED        =        "USER_WEBVIEW_DETECTED";
    public static final String USER_HTTP_MOVIE_STREAMING_DETECTED        =        "USER_HTTP_MOVIE_STREAMING_DETECTED";
    public static final String USER_MOVIE_STREAMING_DETECTED        =        "USER_MOVIE_STREAMING_DETECTED";
    public static final String USER_MOVIE_PLAYLIST_DETECTED        =        "USER_MOVIE_PLAYLIST_DETECTED";
    public static final String USER_PHOTOFRAME_DETECTED     =        "USER_PHOTOFRAME_DETECTED";
    public static final String USER_PHOTOGALLERY_DETECTED   =        "USER_PHOTOGALLERY_DETECTED";
    public static final String USER_MUSIC_PLAYER_DETECTED   =        "USER_MUSIC_PLAYER_DETECTED";
    public static final String USER_QUESTION_DETECTED   =        "USER_QUESTION_DETECTED";
    public static final String USER_QUESTION_INTRO_DETECTED   =        "USER_QUESTION_INTRO_DETECTED";
    public static final String USER_YOUTUBE_DETECTED   =        "USER_YOUTUBE_DETECTED";
    public static final String USER_LOCAL_MOVIE_DETECTED   =        "USER_LOCAL_MOVIE_DETECTED";
    public static final String USER_UNKNOWN_TYPE_DETECTED   =        "USER_UNKNOWN_TYPE_DETECTED";
    // 丟失target
    public static final String USER_TARGET_LOST  =        "USER_TARGET_LOST";
    // quiz task
    public static final String USER_START_QA         = "USER_START_QA";
    public static final String USER_FINISH_QA         = "USER_FINISH_QA";
    public static final String USER_LEAVE_QA_RESULT         = "USER_LEAVE_QA_RESULT";
    public static final String USER_SHARE_QA_RESULT         = "USER_SHARE_QA_RESULT";
    public static final String USER_SHARE_QA_RESULT_SUCCESS         = "USER_SHARE_QA_RESULT_SUCCESS";

    // QA movie playing task
    public static final String USER_DID_FINISH_QUESTION_INTRO_VIDEO = "USER_DID_FINISH_QUESTION_INTRO_VIDEO";
    public static final String USER_DID_SKIP_QUESTION_INTRO_VIDEO = "USER_DID_SKIP_QUESTION_INTRO_VIDEO";
    public static final String USER_DID_SAVE_QA_CHOICE_RESULT = "USER_DID_SAVE_QA_CHOICE_RESULT";
    public static final String USER_DID_NOT_SAVE_QA_CHOICE_RESULT = "USER_DID_NOT_SAVE_QA_CHOICE_RESULT";
    public static final String USER_RETRY_QA                  = "USER_RETRY_QA";

    // Local Movie Playing Task
    public static final String USER_PREPARE_TO_PLAY_LOCAL_MOVIE = "USER_PREPARE_TO_PLAY_LOCAL_MOVIE";
    public static final String USER_LOADING_LOCAL_MOVIE = "USER_LOADING_LOCAL_MOVIE";
    public static final String USER_PLAYING_LOCAL_MOVIE = "USER_PLAYING_LOCAL_MOVIE";
    
    // Movie playlist task
    public static final String USER_PREPARE_TO_PLAY_MOVIE_LIST = "USER_PREPARE_TO_PLAY_MOVIE_LIST";
    public static final String USER_LOADING_MOVIE_LIST = "USER_LOADING_MOVIE_LIST";
    public static final String USER_PLAYING_MOVIE_LIST = "USER_PLAYING_MOVIE_LIST";
    public static final String USER_PAUSE_MOVIE = "USER_PAUSE_MOVIE";
    public static final String USER_DISMISS_MUSIC_PLAYER = "USER_DISMISS_MUSIC_PLAYER";
    public static final String USER_RESUME_MOVIE = "USER_RESUME_MOVIE";
    public static final String USER_REPLAY_MOVIE = "USER_REPLAY_MOVIE";

    // 點選 squeeze target 狀況
    public static final String USER_TAP_ON_BUTTON_TARGET_UNSUPPORTED_SCHEME =   "USER_TAP_ON_BUTTON_TARGET_UNSUPPORTED_SCHEME";
    public static final String USER_TAP_ON_BUTTON_TARGET_MISSING_TYPE =   "USER_TAP_ON_BUTTON_TARGET_MISSING_TYPE";
    public static final String USER_TAP_ON_BUTTON_TARGET_MISSING_URL =   "USER_TAP_ON_BUTTON_TARGET_MISSING_URL";
    public static final String USER_TAP_ON_BUTTON_TARGET_FOR_NAVIGATION =   "USER_TAP_ON_BUTTON_TARGET_FOR_NAVIGATION";
    public static final String USER_TAP_ON_BUTTON_TARGET_FOR_CALENDAR =   "USER_TAP_ON_BUTTON_TARGET_FOR_CALENDAR";
    public static final String USER_TAP_ON_BUTTON_TARGET_FOR_BOARD =   "USER_TAP_ON_BUTTON_TARGET_FOR_BOARD";
    public static final String USER_TAP_ON_BUTTON_TARGET_FOR_YOUTUBE =   "USER_TAP_ON_BUTTON_TARGET_FOR_YOUTUBE";
    public static final String USER_TAP_ON_BUTTON_TARGET_JUMP_TO_ITUNES =   "USER_TAP_ON_BUTTON_TARGET_JUMP_TO_ITUNES";
    public static final String USER_TAP_ON_BUTTON_TARGET_FOR_WEBVIEW =   "USER_TAP_ON_BUTTON_TARGET_FOR_WEBVIEW";
    public static final String USER_TAP_ON_BUTTON_TARGET_FOR_HTTP_MOVIE_STREAMING =   "USER_TAP_ON_BUTTON_TARGET_FOR_HTTP_MOVIE_STREAMING";
    public static final String USER_TAP_ON_BUTTON_TARGET_FOR_QUESTION =   "USER_TAP_ON_BUTTON_TARGET_FOR_QUESTION";
    public static final String USER_TAP_ON_BUTTON_TARGET_FOR_PHOTOFRAME =   "USER_TAP_ON_BUTTON_TARGET_FOR_PHOTOFRAME";
    public static final String USER_TAP_ON_BUTTON_TARGET_FOR_PHOTOGALLERY =   "USER_TAP_ON_BUTTON_TARGET_FOR_PHOTOGALLERY";
    public static final String USER_TAP_ON_BUTTON_TARGET_FOR_PHONE =   "USER_TAP_ON_BUTTON_TARGET_FOR_PHONE";
    public static final String USER_TAP_ON_BUTTON_TARGET_FOR_LOCATION =   "USER_TAP_ON_BUTTON_TARGET_FOR_LOCATION";
    public static final String USER_TAP_ON_BUTTON_TARGET_2D =   "USER_TAP_ON_BUTTON_TARGET_2D";
    public static final String USER_TAP_ON_BUTTON_TARGET_FOR_REMOTE_MUSIC_PLAYLIST =   "USER_TAP_ON_BUTTON_TARGET_FOR_REMOTE_MUSIC_PLAYLIST";

    // 離開全屏
    public static final String USER_LEAVE_WEBVIEW  =   "USER_LEAVE_WEBVIEW";
    public static final String USER_LEAVE_HTTP_MOVIE_STREAMING  =   "USER_LEAVE_HTTP_MOVIE_STREAMING";
    public static final String USER_LEAVE_RELATED_YOUTUBE  =   "USER_LEAVE_RELATED_YOUTUBE";
    public static final String USER_DID_ADD_EVENT_TO_CALENDAR  =   "USER_DID_ADD_EVENT_TO_CALENDAR";
    public static final String USER_DID_NOT_ADD_EVENT_TO_CALENDAR  =   "USER_DID_NOT_ADD_EVENT_TO_CALENDAR";

    public static final String USER_DID_TAP_ON_BOARD_ITEM =   "USER_DID_TAP_ON_BOARD_ITEM";

    /* ONBOARDING */
    // 開始 onboarding
    public static final String USER_AGREE_TERMSOFUSE =   "USER_AGREE_TERMSOFUSE";
    public static final String USER_DISAGREE_TERMSOFUSE =   "USER_DISAGREE_TERMSOFUSE";

    // 進入 interactive 頁
    public static final String USER_TAP_ON_TRACKABLE_SHORTCUT =   "USER_TAP_ON_TRACKABLE_SHORTCUT";
    public static final String USER_TAP_ON_WEB_URL_GALLERY_FULLSCREEN =   "USER_TAP_ON_WEB_URL_GALLERY_FULLSCREEN";
    public static final String USER_TAP_ON_WEB_URL_GALLERY_OVERLAY =   "USER_TAP_ON_WEB_URL_GALLERY_OVERLAY";
    // 前往下一步
    public static final String USER_TAP_ON_NEXT_STEP =   "USER_TAP_ON_NEXT_STEP";

    /* FORM */
    // 表單輸入
    public static final String USER_SUBMIT_FORM =   "USER_SUBMIT_FORM";
    public static final String USER_SUBMIT_FORM_SUCCESS =   "USER_SUBMIT_FORM_SUCCESS";
    public static final String USER_SUBMIT_FORM_FAIL=   "USER_SUBMIT_FORM_FAIL";
    public static final String USER_RETRY_SUBMIT_FORM =   "USER_RETRY_SUBMIT_FORM";
    public static final String USER_LEAVE_YOUTUBE =   "USER_LEAVE_YOUTUBE";

    /* OTHER */
    // 定位失敗不能開相機
    public static final String FAILED_TO_OPEN_CAMERA_DUETO_NO_LOCATION_INFO = "FAILED_TO_OPEN_CAMERA_DUETO_NO_LOCATION_INFO";

    public static final String INVALID_LOCATION_FOUND = "INVALID_LOCATION_FOUND";

    public static final String USER_TAP_ON_TARGET_FOR_YOUTUBE = "USER_TAP_ON_TARGET_FOR_YOUTUBE";
    public static final String USER_DOES_PHONECALL = "USER_DOES_PHONECALL";
    public static final String USER_CANCEL_PHONECALL = "USER_CANCEL_PHONECALL";

    /**
     * Builds the base message shape {"trackable": {"targetName": name}}; for example "poster"
     * yields {"trackable":{"targetName":"poster"}}. If a put fails, the exception is printed and
     * whatever was built so far is returned, so callers always get a non-null object.
     */
    protected static JSONObject generateTargetMessage(String targetName) {
        JSONObject postMessage = new JSONObject();
        JSONObject o = new JSONObject();
        try {
            o.put("targetName", targetName);
            postMessage.put("trackable", o);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return postMessage;
    }

    /**
     * Extends the base message with extra string fields given as alternating keys and values,
     * added to the "trackable" object next to targetName. Example: ("poster", "type", "video",
     * "id", "7") yields {"trackable":{"targetName":"poster","type":"video","id":"7"}}.
     */
    protected static JSONObject generateTargetMessage(String targetName, String ... contentMap) {
        JSONObject postMessage = generateTargetMessage(targetName);
        try {
            // Always present, since the base overload just put it; this returns the same nested
            // object, so the puts below change postMessage directly.
            JSONObject o = postMessage.getJSONObject("trackable");
            // An odd count would leave a key without a value, and an empty list adds nothing, so
            // both return the bare target message; for example three strings give only targetName
            // and all three are dropped.
            if (contentMap.length%2 > 0 || contentMap.length <= 0)
                return postMessage;
            // Stepping by two over an even-length array keeps contentMap[x+1] in bounds; a
            // repeated key, or a key named "targetName", overwrites the earlier value because put
            // replaces an existing mapping.
            for (int x=0; x<contentMap.length; x+=2) {
                o.put(contentMap[x], contentMap[x+1]);
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return postMessage;
    }

    /**
     * Sends one entry whose message holds only the current target's name; with no detected target
     * it logs a debug line and sends nothing. A call with just a tag resolves here rather than to
     * the varargs overload, since Java prefers the non-varargs match.
     */
    protected static void feedbackWithCurrentTarget(String tag) {
        // The target is read on every call, so the name reflects the detection state at the moment
        // of sending.
        DisplayTarget t = AiRpassManagement.getCurrentDetectedTarget();
        if (t != null) {
            FeedbackLog fl = new FeedbackLog();
            fl.setTag(tag);
            // toString serialises the JSON compactly, e.g. {"trackable":{"targetName":"poster"}},
            // because the message is set as a string.
            fl.setMessage(generateTargetMessage(t.getTargetName()).toString());
            // The scenario client is fetched by the name "ARVIEW" on each call; all three
            // overloads send to that same scenario.
            FeedbackClient.getScenarioFeedbackClient("ARVIEW").feedback(fl);
        } else {
            ARLog.d("Target is NULL!!");
        }
    }

    /**
     * Like the single-tag overload but adds the key/value pairs from contentMap to the trackable
     * object under the pairing rules of generateTargetMessage, so an odd or empty list still sends
     * with just the target name. Unlike that overload, a missing target returns silently with no
     * debug log.
     */
    protected static void feedbackWithCurrentTarget(String tag, String ... contentMap) {
        DisplayTarget t = AiRpassManagement.getCurrentDetectedTarget();
        if (t == null)
            return;
        FeedbackLog fl = new FeedbackLog();
        fl.setTag(tag);
        fl.setMessage(generateTargetMessage(t.getTargetName(), contentMap).toString());
        FeedbackClient.getScenarioFeedbackClient("ARVIEW").feedback(fl);
    }

    /**
     * Sends a caller-built message instead of a generated one, so the target's name is not added
     * to it; the current target only decides whether anything is sent.
     */
    protected static void feedbackWithCurrentTarget(String tag, JSONObject message) {
        DisplayTarget t = AiRpassManagement.getCurrentDetectedTarget();
        if (t != null) {
            FeedbackLog fl = new FeedbackLog();
            fl.setTag(tag);
            // With a null message the entry is still sent, without a message being set.
            if (message != null)
                fl.setMessage(message.toString());
            FeedbackClient.getScenarioFeedbackClient("ARVIEW").feedback(fl);
        }
    }
}
