package tw.net.quavalin.airpass.ar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import tw.net.quavalin.stubs.Host;
import tw.net.quavalin.stubs.StubServer;

public class TrackableShortcutTest extends ARScreenCase {

	@Test
	public void shortcutOpensItsTrackablesModule() throws Exception {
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
		assertFalse(shortcut.isEnabled());

		find(content, "Cancel").performClick();
		assertFalse(TrackableShortcut.getPrelaunchExplanationView().isPrelaunchExplanationViewShown());
		assertTrue(shortcut.isEnabled());

		shortcut.performClick();
		Host.idle(100);
		find(content, "Launch").performClick();
		Host.idleUntil(PhotoFrame.class, 3000);
	}
}
