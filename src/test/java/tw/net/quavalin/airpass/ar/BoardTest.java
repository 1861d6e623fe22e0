package tw.net.quavalin.airpass.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.net.quavalin.stubs.Host;
import tw.net.quavalin.stubs.ShadowARViewActivity;
import tw.net.quavalin.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BoardTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	@Test
	public void webviewBoardItemsOpenTheirLinkAndTheLinkedFramesChooser() throws Exception {
		Host.install();
		ARViewActivity activity = Host.startARScreen();
		activity.getInfoButton().showExplanation(false);
		ShadowARViewActivity.show("webview");
		Host.idle(1000);
		StubServer.feedback("USER_WEBVIEW_DETECTED");
		Board board = (Board) activity.currentOverlay;

		CalendarTest.find(board, TextView.class, "Our wedding site").performClick();
		Host.idle(100);
		Intent site = Host.outside.get(Host.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://media.example/wedding.html", site.getDataString());
		StubServer.feedback("USER_DID_TAP_ON_BOARD_ITEM");

		CalendarTest.find(board, TextView.class, "Take a photo with us").performClick();
		ViewGroup content = activity.findViewById(android.R.id.content);
		View chooser = content.getChildAt(content.getChildCount() - 1);
		CalendarTest.find(chooser, Button.class, null).performClick();
		PhotoFrame frame = Host.idleUntil(PhotoFrame.class, 5000);
		assertTrue(new JSONObject(frame.getIntent().getStringExtra("json")).getBoolean("source_choosing"));
	}
}
