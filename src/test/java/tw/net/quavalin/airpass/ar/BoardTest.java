/*
 * Tests of the Board overlay built from a target's board JSON. Items of the webview target open
 * their link or the photo-frame chooser, and boards with missing fields or empty item lists are
 * still built. Taps are checked through the host's list of outside intents and through the
 * presence of the chooser's camera buttons.
 */
package tw.net.quavalin.airpass.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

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

		// find returns the topmost shown view with the item's title.
		find(board, "Our wedding site").performClick();
		Host.idle(100);
		Intent site = Host.outside.get(Host.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://media.example/wedding.html", site.getDataString());
		StubServer.feedback("USER_DID_TAP_ON_BOARD_ITEM");

		find(board, "Take a photo with us").performClick();
		PhotoFrameTest.buttons(activity, PhotoFrameTest.CHOOSE_CAMERA).get(0).performClick();
		// Waits up to 5000 ms of clock for the photo frame to come to the front.
		PhotoFrame frame = Host.idleUntil(PhotoFrame.class, 5000);
		assertTrue(new JSONObject(frame.getIntent().getStringExtra("json")).getBoolean("source_choosing"));
	}

	@Test
	public void boardsWithFieldsLeftOutBuildAndTheirItemsTap() throws Exception {
		DisplayTarget webview = activity.getDisplayTargets().get("webview");
		// Neither a missing board nor an empty items array adds any child.
		assertEquals(0, new Board(activity, webview, new JSONObject()).getChildCount());
		assertEquals(0, new Board(activity, webview, new JSONObject("{\"board\": {\"items\": []}}")).getChildCount());

		// no caption, separator, colours; items with only a linked target, an unknown one, neither
		Board board = new Board(activity, webview, new JSONObject("{\"board\": {\"board_type\": \"LIST\","
				+ " \"board_image\": \"http://media.example/board/board.png\", \"items\": [{\"title\": \"Photo\","
				+ " \"linked_target\": \"frame_choosing\"}, {\"title\": \"Gone\", \"linked_target\": \"none\"}, {\"title\": \"Plain\"}]}}"));
		// Counts the outside intents started before the taps, so the test can check that none is
		// added.
		int started = Host.outside.size();
		// shownOnly is false because this board is not necessarily on screen.
		views(board, TextView.class, "Gone", false).get(0).performClick();
		views(board, TextView.class, "Plain", false).get(0).performClick();
		Host.idle(100);
		assertEquals(started, Host.outside.size());
		// Neither an unknown linked target nor a missing one opens the chooser; only
		// frame_choosing does.
		assertTrue(PhotoFrameTest.buttons(activity, PhotoFrameTest.CHOOSE_CAMERA).isEmpty());
		views(board, TextView.class, "Photo", false).get(0).performClick();
		assertFalse(PhotoFrameTest.buttons(activity, PhotoFrameTest.CHOOSE_CAMERA).isEmpty());
	}
}
