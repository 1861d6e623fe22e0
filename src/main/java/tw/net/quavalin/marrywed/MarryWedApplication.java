/*
 * At process start, sets up the shared feedback client with the host and app id constants and
 * starts AiRpassManagement with this context. Last, it reports an APP_LAUNCHED event through the
 * shared client, which has to be initialized before this point.
 */
package tw.net.quavalin.marrywed;

import android.app.Application;

import tw.net.quavalin.airpass.ar.AiRpassManagement;
import tw.net.quavalin.gaea.feedback.client.FeedbackClient;

public class MarryWedApplication extends Application {
	private static final String FEEDBACK_HOST = "feedback.example";
	private static final String FEEDBACK_APP_ID = "YOUR_FEEDBACK_APP_ID";
	
	@Override
	public void onCreate() {
		FeedbackClient.SILENT_MODE = false; // silent mode for debug or log the alert messages 
		FeedbackClient.initializeFeedbackClient(this, FEEDBACK_HOST, FEEDBACK_APP_ID);
		
		super.onCreate();
		
		AiRpassManagement.setFirstView(true);
		AiRpassManagement.initAiRpassManagement(this);
		
		FeedbackClient.getSharedFeedbackClient().feedback("APP_LAUNCHED", true);
	}
}
