package tw.net.quavalin.airpass.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.widget.ImageButton;

import org.junit.Test;

import tw.net.quavalin.stubs.Host;
import tw.net.quavalin.stubs.ShadowARViewActivity;
import tw.net.quavalin.stubs.StubServer;

public class ARViewActivityTest extends ARScreenCase {

	{ keepExplanation = true; }

	private ImageButton flashButton() {
		return (ImageButton) placed(Gravity.BOTTOM | Gravity.CENTER);
	}

	@Test
	public void arScreenShowsItsControlsAndPlaysTheMusic() throws Exception {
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
		info.showExplanation(false);
		assertFalse(info.isExplanationImgFront());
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
		Intent view = Host.outside.get(Host.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://media.example/wedding.html", view.getDataString());
	}
}
