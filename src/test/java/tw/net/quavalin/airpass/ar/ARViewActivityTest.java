package tw.net.quavalin.airpass.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.net.quavalin.stubs.Host;
import tw.net.quavalin.stubs.ShadowARViewActivity;
import tw.net.quavalin.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ARViewActivityTest {

	private ARViewActivity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	@Before
	public void setUp() throws Exception {
		Host.install();
		activity = Host.startARScreen();
	}

	private ImageButton flashButton() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			View v = content.getChildAt(i);
			if (v instanceof ImageButton && ((FrameLayout.LayoutParams) v.getLayoutParams()).gravity == (Gravity.BOTTOM | Gravity.CENTER))
				return (ImageButton) v;
		}
		throw new AssertionError("no flash button");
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
		View infoButton = null;
		ViewGroup content = activity.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++)
			if (((FrameLayout.LayoutParams) content.getChildAt(i).getLayoutParams()).gravity == (Gravity.TOP | Gravity.LEFT))
				infoButton = content.getChildAt(i);
		infoButton.performClick();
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
