/*
 * Tests of the AR screen's own controls and life cycle: the flash, info and web-link buttons, the
 * music, unbinding after the service dies, screenshots, a missing material file and an explanation
 * without a background colour. Every test starts from the screen set up by ARScreenCase, with its
 * explanation left in front. Effects are checked through the host's recorded outside intents, the
 * torch flag kept by ShadowARViewActivity, the application's bound and unbound service
 * connections, and files on disk.
 */
package tw.net.quavalin.airpass.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import tw.net.quavalin.stubs.Host;
import tw.net.quavalin.stubs.ShadowARViewActivity;
import tw.net.quavalin.stubs.StubServer;

public class ARViewActivityTest extends ARScreenCase {

	{ keepExplanation = true; }

	/**
	 * The bottom-centre placed view; the cast assumes it is an ImageButton.
	 */
	private ImageButton flashButton() {
		return (ImageButton) placed(Gravity.BOTTOM | Gravity.CENTER);
	}

	@Test
	public void arScreenShowsItsControlsAndPlaysTheMusic() throws Exception {
		// A non-null parent means the control was added to the screen.
		assertNotNull(flashButton().getParent());
		assertTrue(activity.getInfoButton().isExplanationImgFront());
		assertNotNull(WebLink.getWebLinkButton().getParent());
		assertNotNull(TrackableShortcut.getShortcutButton().getParent());
		assertTrue(Host.player("http://media.example/music/background.mp3").isPlaying());
		StubServer.feedback("USER_OPEN_CAMERA");
	}

	@Test
	public void flashButtonTogglesTheTorchAndItsIcon() {
		ImageButton flash = flashButton();
		flash.performClick();
		assertTrue(ShadowARViewActivity.torch);
		// The torch is on after the first click, and the icon then shows grey 0xFF616161 at pixel
		// (48, 8); after the second click the torch is off and the same pixel is amber 0xFFFFC107.
		int noFlashColor = ((BitmapDrawable) flash.getDrawable()).getBitmap().getPixel(48, 8);
		flash.performClick();
		assertFalse(ShadowARViewActivity.torch);
		int flashColor = ((BitmapDrawable) flash.getDrawable()).getBitmap().getPixel(48, 8);
		assertEquals(0xFF616161, noFlashColor);
		assertEquals(0xFFFFC107, flashColor);
	}

	@Test
	public void infoButtonTogglesTheExplanation() {
		InfoButton info = activity.getInfoButton();
		// Hidden first, so the click below is what brings it back.
		info.showExplanation(false);
		assertFalse(info.isExplanationImgFront());
		// The top-left placed view is the info button.
		placed(Gravity.TOP | Gravity.LEFT).performClick();
		assertTrue(info.isExplanationImgFront());
		activity.onBackPressed();
		assertFalse(info.isExplanationImgFront());
	}

	@Test
	public void webLinkButtonOpensItsUrl() {
		activity.getInfoButton().showExplanation(false);
		WebLink.getWebLinkButton().performClick();
		Host.idle(100);
		// The last intent sent outside the app is the one from this click.
		Intent view = Host.outside.get(Host.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://media.example/wedding.html", view.getDataString());
	}

	@Test
	public void eachWebLinkTogglesItsOwnButton() throws Exception {
		String base = AiRpassManagement.getPostDiretory();
		JSONObject weblink = new JSONObject("{\"url\": \"http://media.example/wedding.html\", \"file\": \"weblink.png\", \"position\": \"TOPRIGHT\"}");
		WebLink first = new WebLink(activity, weblink, base);
		// getWebLinkButton returns the button of the latest WebLink, so it is read before the
		// second one is made.
		ImageButton firstButton = WebLink.getWebLinkButton();
		new WebLink(activity, weblink, base);
		first.setEnabled(false);
		assertFalse(firstButton.isEnabled());
		// Disabling the first WebLink leaves the second one's button enabled.
		assertTrue(WebLink.getWebLinkButton().isEnabled());
	}

	@Test
	public void stoppingAfterTheServiceDiedUnbindsItAndReportsARotation() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// The most recently bound connection is the AR screen's.
		ServiceConnection connection = app.getBoundServiceConnections().get(app.getBoundServiceConnections().size() - 1);
		connection.onServiceDisconnected(new ComponentName(activity, AiRpassService.class));	// its process died
		RuntimeEnvironment.setQualifiers("+land");	// the user turns the phone
		activity.finish();
		Host.idle(100);
		// The connection is still unbound on finish, even though its service was already reported
		// gone.
		assertTrue(app.getUnboundServiceConnections().contains(connection));
		assertTrue(AiRpassService.isOrientationChanged());
	}

	@Test
	public void screenshotAskedForIsSavedWithTheNextFrame() throws Exception {
		// Screenshots are expected in this app-private folder.
		File folder = activity.getDir("airpass", 0);	// the host has no SD card
		activity.getViewRenderer().savePNG();
		Host.idle(100);
		// The picture is written with a later frame, so the test waits until the folder holds
		// exactly one file.
		until(() -> folder.list() != null && folder.list().length == 1);
	}

	@Test
	public void arScreenWithoutItsMaterialFileOpensAndClosesWithoutCrashing() {
		File info = new File(AiRpassManagement.getPostDiretory(), "target.json");
		File aside = new File(info.getPath() + ".aside");
		// The material file is moved aside, and the finally block moves it back so later tests
		// still find it even if the activity crashes.
		assertTrue(info.renameTo(aside));
		try {
			// Runs a fresh AR activity through its whole life cycle without the file.
			Robolectric.buildActivity(ARViewActivity.class).setup().pause().stop().destroy();
		} finally {
			assertTrue(aside.renameTo(info));
		}
	}

	@Test
	public void explanationWithoutBackgroundColourHidesWhenDismissed() throws Exception {
		JSONObject material = new JSONObject().put("explanation_image", "explanation.png");
		InfoButton info = new InfoButton(activity, "no colour", material, TrackableShortcut.getMaterialBase(), null);
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The new InfoButton's explanation image is taken as the second-to-last child of the
		// content view.
		View image = content.getChildAt(content.getChildCount() - 2);
		assertTrue(image.isShown());
		info.showExplanation(false);
		assertFalse(image.isShown());
	}
}
