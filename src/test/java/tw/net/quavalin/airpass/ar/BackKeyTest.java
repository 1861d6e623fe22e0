/*
 * Walks the back key through the AR screen's layers: each press closes only the topmost one, and
 * the last press leaves the screen. The layers are closed in turn: the explanation, a target lock,
 * the pre-launch explanation, then each calendar dialog. A second test presses back while the AR
 * engine is still starting.
 */
package tw.net.quavalin.airpass.ar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tw.net.quavalin.airpass.ar.CalendarTest.dialogText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import tw.net.quavalin.stubs.Host;
import tw.net.quavalin.stubs.ShadowARViewActivity;
import tw.net.quavalin.stubs.StubServer;

public class BackKeyTest extends ARScreenCase {

	{ keepExplanation = true; }

	@Test
	public void backClosesExplanationLockAndOverlaysInOrderThenLeaves() throws Exception {
		assertTrue(activity.getInfoButton().isExplanationImgFront());
		activity.onBackPressed();
		assertFalse(activity.getInfoButton().isExplanationImgFront());

		// a movie playing in exclusive mode (material "exclusive_video_playback") locks when out of view
		activity.getViewRenderer().setExclusiveVideoPlayback(true);
		ShadowARViewActivity.show("local_movie");
		Host.idle(500);
		// The tap at (160, 200) on the shown movie, followed by hiding the target, must leave the
		// screen locked.
		touch(activity, 160, 200, 0);
		Host.idle(400);
		ShadowARViewActivity.hide();
		Host.idle(100);
		assertTrue(activity.getViewRenderer().isTargetLocked());
		activity.onBackPressed();
		assertFalse(activity.getViewRenderer().isTargetLocked());

		ShadowARViewActivity.show("calendar");
		Host.idle(200);
		ShadowARViewActivity.hide();
		CalendarModule calendar = views(activity, CalendarModule.class).get(0);
		// The shortcut button puts the pre-launch explanation over the calendar.
		TrackableShortcut.getShortcutButton().performClick();
		Host.idle(100);
		assertTrue(TrackableShortcut.getPrelaunchExplanationView().isPrelaunchExplanationViewShown());

		// With the explanation gone, each press moves the calendar to its next event. After the
		// last event a press closes the module within 700 ms of clock and reports that no event
		// was added.
		activity.onBackPressed();
		assertFalse(TrackableShortcut.getPrelaunchExplanationView().isPrelaunchExplanationViewShown());
		assertTrue(dialogText(calendar).contains("Wedding Ceremony"));
		activity.onBackPressed();
		assertTrue(dialogText(calendar).contains("Wedding Banquet"));
		activity.onBackPressed();
		Host.idle(700);
		assertNull(calendar.getParent());
		assertNotNull(StubServer.feedback("USER_DID_NOT_ADD_EVENT_TO_CALENDAR"));

		// Nothing is left open, so this press destroys the activity.
		activity.onBackPressed();
		Host.idle(100);
		assertTrue(activity.isDestroyed());
		StubServer.feedback("USER_CLOSE_CAMERA");
	}

	@Test
	public void backWhileTheARScreenIsStillLoadingClosesIt() {
		// An executor that drops every task keeps the screen in its loading state; back must still
		// finish it.
		ShadowPausedAsyncTask.overrideExecutor(task -> {});	// the AR engine's start never ends
		ARViewActivity loading = Robolectric.buildActivity(ARViewActivity.class).setup().get();
		loading.onBackPressed();
		assertTrue(loading.isFinishing());
	}
}
