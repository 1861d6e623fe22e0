package tw.net.quavalin.airpass.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

import tw.net.quavalin.stubs.Host;
import tw.net.quavalin.stubs.ShadowARViewActivity;
import tw.net.quavalin.stubs.StubServer;

public class BoardTest extends ARScreenCase {

	@Test
	public void webviewBoardItemsOpenTheirLinkAndTheLinkedFramesChooser() throws Exception {
		ShadowARViewActivity.show("webview");
		Host.idle(1000);
		StubServer.feedback("USER_WEBVIEW_DETECTED");
		Board board = (Board) activity.currentOverlay;

		find(board, "Our wedding site").performClick();
		Host.idle(100);
		Intent site = Host.outside.get(Host.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://media.example/wedding.html", site.getDataString());
		StubServer.feedback("USER_DID_TAP_ON_BOARD_ITEM");

		find(board, "Take a photo with us").performClick();
		PhotoFrameTest.buttons(activity, PhotoFrameTest.CHOOSE_CAMERA).get(0).performClick();
		PhotoFrame frame = Host.idleUntil(PhotoFrame.class, 5000);
		assertTrue(new JSONObject(frame.getIntent().getStringExtra("json")).getBoolean("source_choosing"));
	}
}
