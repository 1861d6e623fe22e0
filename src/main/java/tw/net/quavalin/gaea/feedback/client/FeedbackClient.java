/*
 * Collects device and app details once into static fields, then sends tagged log events as JSON
 * over HTTP POST to a feedback server. initializeFeedbackClient must run first: it loads or
 * creates a persistent client UUID, fills the client, OS, language and device fields, and builds
 * the shared instance before marking the status READY. Each feedback call stamps a FeedbackLog
 * with those statics plus the instance's scenario UUID and serial number. It merges optional
 * device fields into the message, converts the log with feedbackLogToJSONObject and hands the
 * string to a FeedbackTask. Per-scenario instances are cached by name in a static map.
 */
package tw.net.quavalin.gaea.feedback.client;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import tw.net.quavalin.gaea.feedback.pojo.FeedbackLog;

public class FeedbackClient  {
	public static final String APP_SUSPENDED = "APP_SUSPENDED";
	public static final String APP_ENTER_FOREGROUND = "APP_ENTER_FOREGROUND";
	public static final String APP_CRASHED = "APP_CRASHED";
	public static final String APP_LAUNCHED = "APP_LAUNCHED";
	public static final String APP_FRESH_INST = "APP_FRESH_INST";
	
	public static final String USER_OPEN_CAMERA = "USER_OPEN_CAMERA";
	public static final String USER_CLOSE_CAMERA = "USER_CLOSE_CAMERA";
	
	public static final String USER_OPEN_POST = "USER_OPEN_POST";
	public static final String USER_LEAVE_POST = "USER_LEAVE_POST";
	
	private static int API_PORT = 80;
	
	public static final String JSON_TYPE = "application/json";
	public static final String FEEDBACK_PREFERENCES = "QUAVALIN_FEEDBACK";
	public static final String FEEDBACK_CLIENT_IDENTIFIER_PREFERENCE_KEY = "FEEDBACK_CLIENT_IDENTIFIER";
	
	/**
	 * Holds the UUID persisted under FEEDBACK_CLIENT_IDENTIFIER_PREFERENCE_KEY, and stays null
	 * until initialization reads or creates it.
	 */
	public static String FEEDBACK_CLIENT_IDENTIFIER = null;
	
	private static Application APPLICATION_CONTEXT;
	private static SharedPreferences APPLICATION_PREFERENCES;
	
	private static String PHONE_TYPE = null; 
	private static final String GSM = "GSM";
	private static final String CDMA = "CDMA";
	
	private static String DEVICE_INFO = null;
	
	/**
	 * The constructor falls back to this value when given a null host; initialization overwrites
	 * it with its own argument, which may itself be null.
	 */
	private static String FEEDBACK_HOST = "feedback.example";
	private static String FEEDBACK_APP = null;
	private static final String CLIENT_FORMAT = "%s - %s";
	private static final String CLIENT_OS_FORMAT = "android %s";
	private static final String LANGUAGE_FORMAT = "%s-%s";
	
	private static String FEEDBACK_CLIENT = null;
	private static String FEEDBACK_CLIENT_OS = null;
	private static String FEEDBACK_CLIENT_LANGUAGE = null;
	/**
	 * Starts as NOT_READY and becomes READY only at the end of a complete initialization; feedback
	 * drops events while it is NOT_READY.
	 */
	private static FeedbackStatus STATUS = FeedbackStatus.NOT_READY;
	private static String CLIENT_DEVICE_ID = null;
	
	/**
	 * Cache for getScenarioFeedbackClient, keyed by scenario name; only entries are added here,
	 * none are removed.
	 */
	private static HashMap<String, FeedbackClient> feedbackClients = new HashMap<String, FeedbackClient>();
	
	
	/**
	 * Defaults to true, so every feedback call only logs to Logcat and returns before any status
	 * check or network work, until a caller sets this to false.
	 */
	public static boolean SILENT_MODE = true;
	
	private static final String feedbackLogEntityFormat = "feedbackapps/%s/feedbacklogs/%s";
	private static final String feedbackLogCollectionFormat = "feedbackapps/%s/feedbacklogs";
	private static final String feedbackApplicationEntityFormat = "feedbackapps/%s";

	private static final String API_URI_V1 = "feedback/v1";
	
	private static final String baseURIFormat = "http://%s:%d/%s/";
	private static FeedbackClient sharedFeedbackClient;
	
	/**
	 * Set by callers and sent as floats with every event, so events report 0.0 until these are
	 * set.
	 */
	private static double CURRENT_LATITUDE = 0.0;
	private static double CURRENT_LONGITUDE = 0.0;
	
	private String feedbackLogPostURI;
	
	private String baseURI;
	
	/**
	 * When true, each queued event starts a new scenario, so serial numbers stay at 1;
	 * generateFeedbackClient turns this off so that events are grouped.
	 */
	private boolean autoScenario = true;
	
	private String feedbackAppID;
	
	private String scenarioID;
	private int currentScenarioSerialNumber;
	
	public static FeedbackStatus getStatus() {
		return STATUS;
	}
	
	public static double getCurrentLatitude() {
		return CURRENT_LATITUDE;
	}
	
	public static void setCurrentLatitude(final double currentLatitude) {
		CURRENT_LATITUDE = currentLatitude;
	}
	
	public static double getCurrentLongitude() {
		return CURRENT_LONGITUDE;
	}
	
	public static void setCurrentLongitude(final double currentLongitude) {
		CURRENT_LONGITUDE = currentLongitude;
	}
	
	public FeedbackClient(final String host, final String feedbackAppID) {
		if (host != null)
          this.baseURI = String.format(baseURIFormat, host, API_PORT, API_URI_V1);
		else
		  this.baseURI = String.format(baseURIFormat, FEEDBACK_HOST, API_PORT, API_URI_V1);
		this.feedbackAppID = feedbackAppID;
		checkFeedbackApplication();
		this.scenarioID = UUID.randomUUID().toString();
		this.currentScenarioSerialNumber = 1;
	}
	
	public static void initializeFeedbackClient(final Application applicationContext, final String feedbackHost, final String feedbackAppID) {
		// Each early return below leaves STATUS at NOT_READY, while static fields assigned before
		// that point keep their new values.
		if (applicationContext ==  null) {
			STATUS = FeedbackStatus.NOT_READY;
			return;
		}
		
		APPLICATION_CONTEXT = applicationContext;
		
		APPLICATION_PREFERENCES = APPLICATION_CONTEXT.getSharedPreferences(FEEDBACK_PREFERENCES, Context.MODE_PRIVATE);
		if (APPLICATION_PREFERENCES == null) {
			STATUS = FeedbackStatus.NOT_READY;
			return;			
		}
		
		DEVICE_INFO = android.os.Build.MODEL;
		// A missing identifier marks the first run on this install: a random UUID is created and
		// committed synchronously so later launches reuse it.
		FEEDBACK_CLIENT_IDENTIFIER = APPLICATION_PREFERENCES.getString(FEEDBACK_CLIENT_IDENTIFIER_PREFERENCE_KEY, null);
		
		boolean freshInst = false;
		if (FEEDBACK_CLIENT_IDENTIFIER == null) {
		  UUID clientUUID = UUID.randomUUID();
		  FEEDBACK_CLIENT_IDENTIFIER = clientUUID.toString();
		  APPLICATION_PREFERENCES.edit().putString(FEEDBACK_CLIENT_IDENTIFIER_PREFERENCE_KEY, FEEDBACK_CLIENT_IDENTIFIER).commit();
		  freshInst = true;
		}

		// Host and app are stored before the package checks, so generateFeedbackClient can build
		// clients even when initialization stops later.
		FEEDBACK_APP = feedbackAppID;
		FEEDBACK_HOST = feedbackHost;
		String packageName = APPLICATION_CONTEXT.getPackageName();
		if (packageName == null) {
			STATUS = FeedbackStatus.NOT_READY;
			return;
		}
		
		PackageInfo info = null;
		try {
			info = APPLICATION_CONTEXT.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		if (info == null) {
			STATUS = FeedbackStatus.NOT_READY;
			return;
		}
		
		// For example, versionName "1.2" and versionCode 5 in package p give FEEDBACK_CLIENT "p -
		// 1.2-5".
		String versionInfo = info.versionName + "-" +info.versionCode;
		FEEDBACK_CLIENT = String.format(CLIENT_FORMAT, packageName, versionInfo);
		if (FEEDBACK_CLIENT == null) {
			STATUS = FeedbackStatus.NOT_READY;
			return;
		}
		
		String androidOS = Build.VERSION.RELEASE;
		if (androidOS == null) {
			STATUS = FeedbackStatus.NOT_READY;
			return;
		}
		
        TelephonyManager telephonyManager =
        		(TelephonyManager)APPLICATION_CONTEXT. getSystemService(Context.TELEPHONY_SERVICE );
        if (telephonyManager != null) {
        	int deviceType = telephonyManager.getPhoneType();
        	// Only GSM and CDMA are named; any other type leaves PHONE_TYPE at its earlier value,
        	// which is null on the first run.
        	switch (deviceType) {
        	   case TelephonyManager.PHONE_TYPE_GSM: {
        		  PHONE_TYPE = GSM;
        		  break;
        	   }
    
        	   case TelephonyManager.PHONE_TYPE_CDMA: {
        		   PHONE_TYPE = CDMA;
         		  break;
         	   }
        	   
        	   default:
        		   break;
        	}
        	// The device ID is sent only when a caller passes feedbackDeviceID as true.
        	CLIENT_DEVICE_ID = telephonyManager.getDeviceId();
        }
        
        FEEDBACK_CLIENT_OS = String.format(CLIENT_OS_FORMAT, androidOS);
        
        // default used for now.
        FEEDBACK_CLIENT_LANGUAGE = String.format(LANGUAGE_FORMAT, Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
        
        
        
        Log.d("Feedback","Feedback Client UUID: "+ FEEDBACK_CLIENT_IDENTIFIER);
        Log.d("Feedback","Feedback Client : "+ FEEDBACK_CLIENT);
        
        // The shared client is created before READY is set, and READY is set before the
        // fresh-install event, because feedback discards events while the status is NOT_READY.
        sharedFeedbackClient = new FeedbackClient(FEEDBACK_HOST, FEEDBACK_APP);
        STATUS = FeedbackStatus.READY;
        
        // The fresh-install event requests the device fields; while SILENT_MODE is still true, it
        // is only logged.
        if (freshInst)
          sharedFeedbackClient.feedback(APP_FRESH_INST, true);
	}
	
	public static void initializeFeedbackClient(final Application applicationContext,
			 final String feedbackAppID) {
		initializeFeedbackClient(applicationContext,"feedback.example", feedbackAppID);
	}
	
	/**
	 * Returns null when the host or app has not been set. Clients built here keep one scenario
	 * across events until nextScenario is called.
	 */
	public static FeedbackClient generateFeedbackClient() {
	  FeedbackClient client = null;
	  if (FEEDBACK_HOST != null && FEEDBACK_APP != null) {
		  client = new FeedbackClient(FEEDBACK_HOST, FEEDBACK_APP);
		  client.setAutoScenario(false);
	  }
	  
	  return client;
	}
	
	public static FeedbackClient getScenarioFeedbackClient(final String scenarioName) {
		// A null result is not kept in effect: get returns null again on the next call, so
		// generation is retried.
		FeedbackClient client = feedbackClients.get(scenarioName);
		if (client == null) {
			client = generateFeedbackClient();
			feedbackClients.put(scenarioName, client);
		}
		
		return client;
	}
	
	/**
	 * Only builds the post URI and always returns true; it does not contact the server.
	 */
	private boolean checkFeedbackApplication() {
		feedbackLogPostURI = baseURI + String.format(feedbackLogCollectionFormat, feedbackAppID);
		return true;
	}
	
	public void feedback(final String tag) {
		feedback(tag, false);
	}
	
	public void feedback(final String tag, boolean feedbackDeviceID) {
		final FeedbackLog feedbackLog = new FeedbackLog();
		feedbackLog.setTag(tag);
		
        feedback(feedbackLog, feedbackDeviceID);
	}
	
	public void feedback(final FeedbackLog feedbackLog) {
		feedback(feedbackLog, false);
	}

	/**
	 * The checks run in this order: null log, then SILENT_MODE, then STATUS. Fields are stamped
	 * and a task is sent only after all three pass.
	 */
	public void feedback(final FeedbackLog feedbackLog, boolean feedbackDeviceID) {
		if (feedbackLog == null) {
			Log.d("Feedback","FeedbackLog is null, don't feedback.");
			return;
		}
		
		if (SILENT_MODE) {
			String tag = feedbackLog.getTag();
			String message = feedbackLog.getMessage();
			if (message == null)
				message = "";
			if (tag != null) 
			  Log.d("Feedback","Got Feedback[" + tag + "] in SILENT MODE [" + message + "].");
			else
				Log.d("Feedback","Got Feedback in SILENT MODE.");
			return;
		}
		
		Log.d("Feedback","Feedback " + feedbackLog.getTag());
		if (STATUS ==  FeedbackStatus.NOT_READY) {
			Log.d("Feedback","Feedback not ready don't feedback");
			return;
		}
		
		if (STATUS ==  FeedbackStatus.SLIENT) {
			Log.d("Feedback","Feedback Slient feedback");
			return;
		}
		
		// Any values the caller placed in these fields are overwritten with the static ones.
		feedbackLog.setClient(FEEDBACK_CLIENT);
		feedbackLog.setClientOS(FEEDBACK_CLIENT_OS);
		feedbackLog.setClientLanguage(FEEDBACK_CLIENT_LANGUAGE);
		feedbackLog.setClientIdentifier(FEEDBACK_CLIENT_IDENTIFIER);
        feedbackLog.setLatitude((float)CURRENT_LATITUDE);
        feedbackLog.setLongitude((float)CURRENT_LONGITUDE);
        feedbackLog.setDeviceInfo(DEVICE_INFO);
        
        if (feedbackLog.getScenarioIdentifier() != null)
        	Log.w("feedback", "ScenarioIdentifier found, will be overrided anyway.");
        // The serial number is taken and then incremented even if JSON conversion fails later, so
        // a failed event still uses up a number.
        feedbackLog.setScenarioIdentifier(this.scenarioID);
        feedbackLog.setScenarioSerialNumber(this.currentScenarioSerialNumber);
		this.currentScenarioSerialNumber++;
        
        String customMsg = feedbackLog.getMessage();
        JSONObject message = null;
        try {
        	// The message must be JSON object text. For example, "{\"a\":1}" with device fields
        	// requested and an ID present becomes {"a":1,"phone_type":"GSM","device_id":...}. A
        	// null message becomes "{}", and invalid text is replaced by an empty object.
        	if (customMsg == null)
        		message = new JSONObject();
        	else {
        		try {
        		  message = new JSONObject(customMsg);
        		   
        		} catch(JSONException je) {
        			je.printStackTrace();
        			message = new JSONObject();
        			Log.w("Feedback", "Invalid json message.");
        		}
        	}
        	
        	if (feedbackDeviceID && CLIENT_DEVICE_ID != null) {
        	  message.put("phone_type", PHONE_TYPE);
        	  message.put("device_id", CLIENT_DEVICE_ID);
        	}
        	
        	customMsg = message.toString();
        	
        } catch (JSONException e) {
        	e.printStackTrace();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        // If an unexpected exception skipped the toString above, the original message string is
        // kept.
        feedbackLog.setMessage(customMsg);
        
        JSONObject feedbackJSON = feedbackLogToJSONObject(feedbackLog);
        if (feedbackJSON != null) {
        	Log.d("Feedback","Final feedback data: " + feedbackJSON.toString());
            String jsonEntityString=feedbackJSON.toString();
            // A new task is created for each event because an AsyncTask instance can run only
            // once; execute returns at once, and its result is not read here.
            FeedbackTask task = new FeedbackTask(feedbackLogPostURI);
            Log.d("Feedback","Feedback execute feedback");
            task.execute(jsonEntityString);
            // The scenario advances as soon as the task is queued, not when the server accepts the
            // event.
            if (autoScenario)
            	nextScenario();
        } else
           Log.w("Feedback", "Feedback conversion failed, return directly.");	
	}
	
	public static FeedbackClient getSharedFeedbackClient() {
		return sharedFeedbackClient;
	}
	
    /**
     * Copies each field under a fixed key. The message goes in as a string, so the server receives
     * the merged JSON as escaped text. Returns null if any put throws, for example on a NaN or
     * infinite latitude, which feedback treats as a conversion failure.
     */
    public static JSONObject feedbackLogToJSONObject(final FeedbackLog feedbackLog){
    	JSONObject jsonObject = new JSONObject();
        try {
           jsonObject.put("applicationID", feedbackLog.getApplicationID());
           jsonObject.put("client", feedbackLog.getClient());
           jsonObject.put("clientIdentifier", feedbackLog.getClientIdentifier());
           jsonObject.put("clientLanguage",feedbackLog.getClientLanguage());
           jsonObject.put("clientOS", feedbackLog.getClientOS());
           jsonObject.put("deviceInfo", feedbackLog.getDeviceInfo());
           jsonObject.put("latitude", feedbackLog.getLatitude());
           jsonObject.put("longitude", feedbackLog.getLongitude());
           jsonObject.put("tag", feedbackLog.getTag());
           jsonObject.put("scenarioSerialNumber", feedbackLog.getScenarioSerialNumber());
           jsonObject.put("scenarioIdentifier", feedbackLog.getScenarioIdentifier());
           jsonObject.put("message", feedbackLog.getMessage());
		} catch (JSONException e) {
			e.printStackTrace();
			jsonObject = null;
		} catch (Exception ge) {
			ge.printStackTrace();
			jsonObject = null;
		}
		return jsonObject;
    }
    
    public String getCurrentScenarioIdentifier() {
    	return this.scenarioID;
    }
    
    public int getCurrentScenarioSerialNumber() {
    	return this.currentScenarioSerialNumber;
    }
    
    // call this to start another scenario (i.e., new sessionID)
    public void nextScenario() {
    	this.scenarioID = UUID.randomUUID().toString();
    	// Serial numbers restart at 1 under the new UUID.
    	this.currentScenarioSerialNumber = 1;
    }
    
    public void setAutoScenario(boolean scenarioMode) {
    	this.autoScenario = scenarioMode;
    }
}
