package tw.net.quavalin.airpass.ar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tw.net.quavalin.airpass.ar.CalendarTest.find;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.net.quavalin.stubs.Host;
import tw.net.quavalin.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TrackableShortcutTest {

	private ARViewActivity activity;
	private View content;

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	@Before
	public void setUp() throws Exception {
		Host.install();
		activity = Host.startARScreen();
		activity.getInfoButton().showExplanation(false);
		content = activity.findViewById(android.R.id.content);
	}

	@Test
	public void shortcutOpensItsTrackablesModule() throws Exception {
		activity.getDisplayTargets().get("frame").getTrackable().remove("prelaunch_explanation");
		TrackableShortcut.getShortcutButton().performClick();
		Host.idleUntil(PhotoFrame.class, 3000);
		StubServer.feedback("USER_TAP_ON_TRACKABLE_SHORTCUT");
	}

	@Test
	public void prelaunchExplanationComesFirstThenCancelOrLaunch() {
		View shortcut = TrackableShortcut.getShortcutButton();
		shortcut.performClick();
		Host.idle(100);
		assertTrue(TrackableShortcut.getPrelaunchExplanationView().isPrelaunchExplanationViewShown());
		assertNotNull(find(content, TextView.class, "Photo with us"));
		assertFalse(shortcut.isEnabled());

		find(content, Button.class, "Cancel").performClick();
		assertFalse(TrackableShortcut.getPrelaunchExplanationView().isPrelaunchExplanationViewShown());
		assertTrue(shortcut.isEnabled());

		shortcut.performClick();
		Host.idle(100);
		find(content, Button.class, "Launch").performClick();
		Host.idleUntil(PhotoFrame.class, 3000);
	}
}
