/*
 * Tests the trackable shortcut on the AR screen. Tapping the shortcut either opens its target's
 * module directly or first shows the target's prelaunch explanation, with Cancel and Launch
 * buttons. The test also builds two YouTube shortcuts by hand to check which button each keeps and
 * which intent each sends outside the app.
 */
package tw.net.quavalin.airpass.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import org.json.JSONObject;
import org.junit.Test;

import tw.net.quavalin.stubs.Host;
import tw.net.quavalin.stubs.StubServer;

public class TrackableShortcutTest extends ARScreenCase {

	@Test
	public void shortcutOpensItsTrackablesModule() throws Exception {
		// Without prelaunch_explanation, a tap opens the PhotoFrame at once.
		activity.getDisplayTargets().get("frame").getTrackable().remove("prelaunch_explanation");
		TrackableShortcut.getShortcutButton().performClick();
		Host.idleUntil(PhotoFrame.class, 3000);
		StubServer.feedback("USER_TAP_ON_TRACKABLE_SHORTCUT");
	}

	@Test
	public void prelaunchExplanationComesFirstThenCancelOrLaunch() {
		View shortcut = TrackableShortcut.getShortcutButton(), content = activity.findViewById(android.R.id.content);
		shortcut.performClick();
		Host.idle(100);
		assertTrue(TrackableShortcut.getPrelaunchExplanationView().isPrelaunchExplanationViewShown());
		assertNotNull(find(content, "Photo with us"));
		// The shortcut is disabled while the explanation is shown and enabled again after Cancel.
		assertFalse(shortcut.isEnabled());

		find(content, "Cancel").performClick();
		assertFalse(TrackableShortcut.getPrelaunchExplanationView().isPrelaunchExplanationViewShown());
		assertTrue(shortcut.isEnabled());

		shortcut.performClick();
		Host.idle(100);
		find(content, "Launch").performClick();
		Host.idleUntil(PhotoFrame.class, 3000);
	}

	@Test
	public void eachShortcutKeepsItsButtonAndFilmsOpenByTheirId() throws Exception {
		String base = AiRpassManagement.getPostDiretory();
		JSONObject shortcut = new JSONObject("{\"file\": \"shortcut.png\", \"position\": \"BOTTOMLEFT\"}");
		// Building a TrackableShortcut replaces the button that the static getShortcutButton
		// returns. watchButton is taken before bare is built, so it stays watch's button.
		TrackableShortcut watch = new TrackableShortcut(activity, shortcut, new DisplayTarget("watch",
				new JSONObject("{\"type\": \"YOUTUBE\", \"url\": \"https://www.youtube.com/watch?v=Watch04\"}"), base, activity), base);
		// The material base is static as well, and the last shortcut built sets it.
		assertEquals(base, TrackableShortcut.getMaterialBase());
		View watchButton = TrackableShortcut.getShortcutButton();
		TrackableShortcut bare = new TrackableShortcut(activity, shortcut, new DisplayTarget("bare",
				new JSONObject("{\"type\": \"YOUTUBE\", \"url\": \"http://youtu.be\"}"), base, activity), base);
		watch.setShortcutButtonEnabled(false);
		assertFalse(watchButton.isEnabled());
		// Disabling watch's button leaves the newest shortcut's button enabled.
		assertTrue(TrackableShortcut.getShortcutButton().isEnabled());

		watch.doTrackableShortcut();
		Host.idle(100);
		// The v parameter of a watch URL becomes a vnd.youtube: URI, so Watch04 opens as
		// vnd.youtube:Watch04.
		assertEquals("vnd.youtube:Watch04", Host.outside.get(Host.outside.size() - 1).getDataString());
		bare.doTrackableShortcut();
		Host.idle(100);
		// A URL with no video id is sent unchanged.
		assertEquals("http://youtu.be", Host.outside.get(Host.outside.size() - 1).getDataString());
	}

	@Test
	public void prelaunchExplanationWithoutItsObjectIsEmpty() {
		// The music target has no prelaunch explanation object, so the view it builds has no
		// buttons.
		PrelaunchExplanation explanation = new PrelaunchExplanation(activity, activity.getDisplayTargets().get("music"));
		assertTrue(views(explanation.getPrelaunchExplanationView(), Button.class, null, false).isEmpty());
	}
}
