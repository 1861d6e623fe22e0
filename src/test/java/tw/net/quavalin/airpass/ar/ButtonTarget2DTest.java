package tw.net.quavalin.airpass.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
		assertEquals(300, photo.getWidth());

		photo.performClick();
		StubServer.feedback("USER_TAP_ON_BUTTON_TARGET_2D");
		PhotoFrameTest.buttons(activity, PhotoFrameTest.CHOOSE_CAMERA).get(0).performClick();
		PhotoFrame frame = Host.idleUntil(PhotoFrame.class, 5000);
		assertTrue(new JSONObject(frame.getIntent().getStringExtra("json")).getBoolean("source_choosing"));

		frame.finish();
		Host.idleUntil(ARViewActivity.class, 5000);
		Host.idle(500);
		((ButtonTarget2D) activity.currentOverlay).findViewById(3).performClick();
		Host.idle(100);
		assertTrue(activity.currentOverlay instanceof CalendarModule);
	}
}
