/*
 * Tests of the buttons target, whose thirteen buttons are tapped one by one and each checked by
 * what it leads to. The tap helper records how many intents had left the app and which alert was
 * latest, taps, and waits until something changes. It then confirms any open dialog and reads the
 * result from the front activity, the current overlay or the last outside intent. It closes
 * screens and overlays so the next tap starts from the AR screen again. A second test checks the
 * timed switch to the web view.
 */
package tw.net.quavalin.airpass.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import tw.net.quavalin.stubs.Host;
import tw.net.quavalin.stubs.ShadowARViewActivity;
import tw.net.quavalin.stubs.StubServer;

public class ButtonTargetTest extends ARScreenCase {

	/**
	 * Shows the target, taps the button in this band (13 equal bands from the top, beside the
	 * screen's own buttons), confirms a dialog, and tells what came up: the screen or overlay in
	 * front (closed again) or the data of the intent started outside the app.
	 */
	private String tap(int band) throws Exception {
		int started = Host.outside.size();
		ShadowARViewActivity.show("buttons");
		Host.idle(100);
		// For a 520-pixel-high display, band 0 gives y = 20 and band 12 gives y = 500.
		float y = (band + 0.5f) * activity.getResources().getDisplayMetrics().heightPixels / 13;
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// From y 235 down, the tap moves to x 250.
		touch(activity, y < 235 ? 160 : 250, y, 0);
		Host.idle(500);
		// the music player comes up from a thread of its own
		until(() -> Host.front() != activity || activity.currentOverlay != null || Host.outside.size() > started
				|| ShadowAlertDialog.getLatestAlertDialog() != before);
		ShadowARViewActivity.hide();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A confirmation dialog is accepted so the branch behind it runs.
		if (dialog != null && dialog.isShowing()) {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.idle(100);
		}
		Activity front = Host.front();
		if (front != activity) {
			front.finish();
			Host.idleUntil(ARViewActivity.class, 5000);
			return front.getClass().getSimpleName();
		}
		if (activity.currentOverlay != null) {
			String overlay = activity.currentOverlay.getClass().getSimpleName();
			// Closed with the back key so the next tap meets the AR screen.
			activity.onBackPressed();
			return overlay;
		}
		return Host.outside.size() > started ? Host.outside.get(Host.outside.size() - 1).getDataString() : "nothing";
	}

	@Test
	public void eachButtonRunsItsBranch() throws Exception {
		assertEquals("vnd.youtube:WeddingFilm01", tap(0));
		// a watch link carries the film's id as its v parameter
		activity.getDisplayTargets().get("buttons").getTrackable().getJSONArray("buttons").getJSONObject(0)
				.put("url", "http://www.youtube.com/watch?v=Watch04");
		assertEquals("vnd.youtube:Watch04", tap(0));
		assertEquals("http://media.example/wedding.html", tap(1));
		assertEquals("FullscreenPlayback", tap(2));
		assertEquals("tel:0223456789", tap(3));
		assertTrue(tap(4).endsWith("&daddr=25.033000,121.565000"));
		assertEquals("geo:25.033000,121.565000", tap(5));
		assertEquals("PhotoGallery", tap(6));
		assertEquals("PhotoFrame", tap(7));
		assertEquals("QuestionnaireActivity", tap(8));
		assertEquals("MusicPlayer", tap(9));
		assertEquals("Board", tap(10));
		assertEquals("QuestionIntro", tap(12));
		assertEquals("CalendarModule", tap(11));
		StubServer.feedback("USER_BUTTON_TARGET_DETECTED");
		for (String type : new String[] { "YOUTUBE", "WEBVIEW", "HTTP_MOVIE_STREAMING", "PHONE", "NAVIGATION", "LOCATION",
				"PHOTOGALLERY", "PHOTOFRAME", "QUESTION", "REMOTE_MUSIC_PLAYLIST", "BOARD", "CALENDAR" })
			StubServer.feedback("USER_TAP_ON_BUTTON_TARGET_FOR_" + type);
		StubServer.feedback("USER_DOES_PHONECALL");
	}

	@Test
	public void trackedLongEnoughSwitchesToTheWebView() throws Exception {
		ShadowARViewActivity.show("buttons");
		// No intent has left the app after 4500 ms of clock.
		Host.idle(4500);
		assertEquals(0, Host.outside.size());
		until(() -> !Host.outside.isEmpty());	// the switch comes from a thread of its own
		Intent web = Host.outside.get(0);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://media.example/program.html", web.getDataString());
		StubServer.feedback("USER_AUTO_SWITCH_TO_WEBVIEW");
	}
}
