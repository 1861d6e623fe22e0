package tw.net.quavalin.airpass.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.net.quavalin.airpass.ar.MusicPlayerTest.find;
import static tw.net.quavalin.airpass.ar.MusicPlayerTest.tap;
import static tw.net.quavalin.airpass.ar.MusicPlayerTest.texts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import tw.net.quavalin.stubs.Host;
import tw.net.quavalin.stubs.ShadowARViewActivity;
import tw.net.quavalin.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryTest {

	private static final int PHOTO1 = 0xFF4CAF50, PHOTO2 = 0xFF2196F3, PHOTO3 = 0xFFFF9800;

	private ARViewActivity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	@Before
	public void setUp() throws Exception {
		Host.install();
		activity = Host.startARScreen();
		activity.getInfoButton().showExplanation(false);
	}

	private static <T extends View> List<T> all(Activity a, Class<T> type) {
		return find(a.getWindow().getDecorView(), type, new ArrayList<T>());
	}

	/** Runs the app until done, for at most 4 s: images load and files are copied on threads of their own. */
	static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			Host.idle(16);
		}
		assertTrue(done.getAsBoolean());
	}

	/** The colour of the photo the activity's switcher shows, 0 while none. */
	private static int shown(Activity a) {
		ImageView photo = (ImageView) all(a, ImageSwitcher.class).get(0).getCurrentView();
		return photo.getDrawable() == null ? 0 : ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(2, 2);
	}

	private void swipe(View v, int fromX, int toX) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float y = at[1] + v.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, y, 0));
	}

	@Test
	public void galleryBrowsesPhotosOpensFullScreenThenSavesAndSharesThePhoto() throws Exception {
		ShadowARViewActivity.show("gallery");
		Host.idle(500);
		until(() -> shown(activity) == PHOTO1);
		assertTrue(Host.player("http://media.example/gallery/music.mp3").isPlaying());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(Host.player("http://media.example/music/background.mp3")).getState());
		PhotoGallery gallery = all(activity, PhotoGallery.class).get(0);
		until(() -> texts(gallery).contains("|Swipe to see more|"));
		assertTrue(texts(gallery).contains("|The ceremony|"));
		// download, share, web link, then the arrows back and next (brought to the front)
		List<Button> buttons = find(gallery, Button.class, new ArrayList<Button>());

		ImageSwitcher switcher = all(activity, ImageSwitcher.class).get(0);
		swipe(switcher, 200, 100);
		until(() -> shown(activity) == PHOTO2);
		assertTrue(buttons.get(2).isShown());
		buttons.get(2).performClick();
		Host.idle(100);
		Intent shop = Host.outside.get(Host.outside.size() - 1);
		assertEquals("http://media.example/shop.html", shop.getDataString());
		buttons.get(3).performClick();
		until(() -> shown(activity) == PHOTO1);
		tap(activity, all(activity, ThumbnailGallery.class).get(0).getChildAt(2));
		until(() -> shown(activity) == PHOTO3);

		swipe(switcher, 160, 160);
		PhotoGalleryFullScreen full = Host.idleUntil(PhotoGalleryFullScreen.class, 2000);
		until(() -> shown(full) == PHOTO3);
		List<Button> fullButtons = all(full, Button.class);
		fullButtons.get(0).performClick();
		File saved = new File(AiRpassManagement.getPhotoBasePath(), "photo3.png");
		until(() -> ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
		assertEquals("Marry Wed", saved.getParentFile().getName());
		assertTrue(saved.isFile());
		fullButtons.get(1).performClick();
		FacebookSharing sharing = Host.idleUntil(FacebookSharing.class, 1000);
		File cached = new File(sharing.getIntent().getStringExtra("local_image_path"));
		assertEquals("photo3.png", cached.getName());
		assertTrue(cached.isFile());
		StubServer.feedback("USER_PHOTOGALLERY_DETECTED");
		StubServer.feedback("USER_DID_SAVE_PHOTO_TO_ALBUM_FULLSCREEN");
		StubServer.feedback("USER_PREPARE_SHARE_GALLERY_FULLSCREEN");
	}
}
