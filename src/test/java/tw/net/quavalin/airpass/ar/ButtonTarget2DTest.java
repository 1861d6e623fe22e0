package tw.net.quavalin.airpass.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.net.quavalin.stubs.Host;
import tw.net.quavalin.stubs.ShadowARViewActivity;
import tw.net.quavalin.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ButtonTarget2DTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	@Test
	public void buttonsFitTheScreenAndOpenTheirLinkedModules() throws Exception {
		Host.install();
		ARViewActivity activity = Host.startARScreen();
		activity.getInfoButton().showExplanation(false);
		ShadowARViewActivity.show("buttons_2d");
		Host.idle(500);
		StubServer.feedback("USER_BUTTON_TARGET_2D_DETECTED");
		ButtonTarget2D column = (ButtonTarget2D) activity.currentOverlay;
		View photo = column.findViewById(0);
		assertEquals(300, photo.getWidth());

		photo.performClick();
		StubServer.feedback("USER_TAP_ON_BUTTON_TARGET_2D");
		ViewGroup content = activity.findViewById(android.R.id.content);
		View chooser = content.getChildAt(content.getChildCount() - 1);
		CalendarTest.find(chooser, Button.class, null).performClick();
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
