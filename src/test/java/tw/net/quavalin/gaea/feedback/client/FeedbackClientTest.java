package tw.net.quavalin.gaea.feedback.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.net.quavalin.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackClientTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	/** Waits for the feedback log with this tag to reach the stub server. */
	static JSONObject awaitFeedback(String tag) throws Exception {
		for (int i = 0; i < 100; i++) {
			List<String> logs = StubServer.posted("/feedback/v1/feedbackapps/YOUR_FEEDBACK_APP_ID/feedbacklogs");
			for (String body : logs) {
				JSONObject log = new JSONObject(body);
				if (tag.equals(log.optString("tag")))
					return log;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no feedback " + tag + " at the server");
	}

	@Test
	public void feedbackFromTheStartedAppReachesTheServer() throws Exception {
		// MarryWedApplication has initialized the shared client when the app started.
		FeedbackClient.getSharedFeedbackClient().feedback("TEST_EVENT");

		JSONObject log = awaitFeedback("TEST_EVENT");
		assertEquals("tw.net.quavalin.marrywed - 1.0-1", log.getString("client"));
		assertEquals(FeedbackClient.FEEDBACK_CLIENT_IDENTIFIER, log.getString("clientIdentifier"));
		assertNotNull(log.getString("scenarioIdentifier"));
		assertEquals(1, log.getInt("scenarioSerialNumber"));
		assertEquals("{}", log.getString("message"));
		assertNotNull(awaitFeedback("APP_LAUNCHED"));
	}
}
