/*
 * Runs the app under Robolectric and checks, through the stub server, what the shared
 * FeedbackClient posts: the fields of a plain tagged log, the launch log sent at start, and a
 * message with Han characters that arrives unchanged.
 */
package tw.net.quavalin.gaea.feedback.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.net.quavalin.gaea.feedback.pojo.FeedbackLog;
import tw.net.quavalin.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackClientTest {

	@BeforeClass
	public static void startServer() throws Exception {
		// start returns at once when the server already runs, so other classes may start it as
		// well.
		StubServer.start();
	}

	@Test
	public void feedbackFromTheStartedAppReachesTheServer() throws Exception {
		// MarryWedApplication has initialized the shared client when the app started.
		FeedbackClient.getSharedFeedbackClient().feedback("TEST_EVENT");

		JSONObject log = StubServer.feedback("TEST_EVENT");
		assertEquals("tw.net.quavalin.marrywed - 1.0-1", log.getString("client"));
		assertEquals("android 15", log.getString("clientOS"));
		assertNotNull(log.getString("scenarioIdentifier"));
		assertEquals(1, log.getInt("scenarioSerialNumber"));
		assertEquals("{}", log.getString("message"));
		assertNotNull(StubServer.feedback("APP_LAUNCHED"));
	}

	@Test
	public void textOutsideLatin1ReachesTheServerIntact() throws Exception {
		FeedbackLog log = new FeedbackLog();
		log.setTag("TEST_WEDDING");
		log.setMessage("{\"target\":\"婚禮\"}");
		FeedbackClient.getSharedFeedbackClient().feedback(log);
		// The server decodes bodies as UTF-8, so an equal message shows that the characters were
		// neither dropped nor replaced on the way.
		assertEquals("{\"target\":\"婚禮\"}", StubServer.feedback("TEST_WEDDING").getString("message"));
	}
}
