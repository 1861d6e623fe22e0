/*
 * Tests of ButtonTarget2D, the column of image buttons for the buttons_2d target. Each button's
 * view id is its index in the buttons array, and a tap opens the module or film of its trackable.
 * The first test runs through the photo frame and the calendar; the second builds a column by hand
 * to check a missing image and YouTube links.
 */
package tw.net.quavalin.airpass.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;

import tw.net.quavalin.stubs.Host;
import tw.net.quavalin.stubs.ShadowARViewActivity;
import tw.net.quavalin.stubs.StubServer;

public class ButtonTarget2DTest extends ARScreenCase {

	@Test
	public void buttonsFitTheScreenAndOpenTheirLinkedModules() throws Exception {
		ShadowARViewActivity.show("buttons_2d");
		Host.idle(500);
		StubServer.feedback("USER_BUTTON_TARGET_2D_DETECTED");
		ButtonTarget2D column = (ButtonTarget2D) activity.currentOverlay;
		View photo = column.findViewById(0);
		// The button is scaled to a width of 300 pixels to fit the screen.
		assertEquals(300, photo.getWidth());

		photo.performClick();
		StubServer.feedback("USER_TAP_ON_BUTTON_TARGET_2D");
		PhotoFrameTest.buttons(activity, PhotoFrameTest.CHOOSE_CAMERA).get(0).performClick();
		PhotoFrame frame = Host.idleUntil(PhotoFrame.class, 5000);
		assertTrue(new JSONObject(frame.getIntent().getStringExtra("json")).getBoolean("source_choosing"));

		frame.finish();
		// Waits for the AR screen to come back, then runs the clock 500 ms before using its
		// overlay again.
		Host.idleUntil(ARViewActivity.class, 5000);
		Host.idle(500);
		((ButtonTarget2D) activity.currentOverlay).findViewById(3).performClick();
		Host.idle(100);
		assertTrue(activity.currentOverlay instanceof CalendarModule);
	}

	@Test
	public void aMissingImageGivesNoButtonAndFilmsOpenByTheirId() throws Exception {
		String base = AiRpassManagement.getPostDiretory();
		JSONObject info = new JSONObject("{\"trackables\": {\"watch\": {\"type\": \"YOUTUBE\","
				+ " \"url\": \"https://www.youtube.com/watch?v=Watch04\"}, \"bare\": {\"type\": \"YOUTUBE\", \"url\": \"http://youtu.be\"}}}");
		ButtonTarget2D column = new ButtonTarget2D(activity, activity.getDisplayTargets().get("buttons_2d"), new JSONObject(
				"{\"button_layout\": \"FLOW\", \"buttons\": [{\"trackable\": \"watch\", \"file\": \"buttons_2d/none.png\"},"
				+ " {\"trackable\": \"watch\", \"file\": \"buttons_2d/film.png\"}, {\"trackable\": \"bare\", \"file\": \"buttons_2d/film.png\"}]}"), base, info);
		View watch = column.findViewById(1), bareButton = column.findViewById(2);
		// The first button's image does not exist, so it has no view, while the others keep ids 1
		// and 2.
		assertEquals(null, column.findViewById(0));
		watch.performClick();
		Host.idle(100);
		// The v parameter of the watch link becomes the film id in a vnd.youtube URI.
		assertEquals("vnd.youtube:Watch04", Host.outside.get(Host.outside.size() - 1).getDataString());
		bareButton.performClick();
		Host.idle(100);
		Intent bare = Host.outside.get(Host.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, bare.getAction());
		// A link with no film id is opened as a plain view of the URL.
		assertEquals("http://youtu.be", bare.getDataString());
	}
}
