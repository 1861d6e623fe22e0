/*
 * Tests the photo gallery target and its full-screen view. shown() reads one pixel of whatever
 * photo the activity's switcher displays, and each stub photo is a single colour, so the tests
 * track navigation by colour. The main test checks that the gallery's music plays and the
 * background music ends. It then pages through photos by taps, drags, arrows, a web link and
 * thumbnails, opens the full screen on the current photo, saves it into the photo folder and
 * shares a cached copy. The second test checks that both views still navigate with no icon map.
 */
package tw.net.quavalin.airpass.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import tw.net.quavalin.stubs.Host;
import tw.net.quavalin.stubs.ShadowARViewActivity;
import tw.net.quavalin.stubs.StubServer;

public class PhotoGalleryTest extends ARScreenCase {

	private static final int PHOTO1 = 0xFF4CAF50, PHOTO2 = 0xFF2196F3, PHOTO3 = 0xFFFF9800;

	/** The colour of the photo the activity's switcher shows, 0 while none. */
	private static int shown(Activity a) {
		ImageView photo = (ImageView) views(a.getWindow().getDecorView(), ImageSwitcher.class, null, false).get(0).getCurrentView();
		// Pixel (2, 2) is read, and 0 means the switcher shows nothing yet.
		return photo.getDrawable() == null ? 0 : ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(2, 2);
	}

	@Test
	public void galleryBrowsesPhotosOpensFullScreenThenSavesAndSharesThePhoto() throws Exception {
		ShadowARViewActivity.show("gallery");
		Host.idle(500);
		until(() -> shown(activity) == PHOTO1);
		assertTrue(Host.player("http://media.example/gallery/music.mp3").isPlaying());
		// Showing the gallery released the background music player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(Host.player("http://media.example/music/background.mp3")).getState());
		PhotoGallery gallery = views(activity, PhotoGallery.class).get(0);
		// Waits for the hint, so the gallery's views exist before its buttons are read.
		until(() -> !views(gallery, TextView.class, "Swipe to see more", false).isEmpty());
		assertNotNull(find(gallery, "The ceremony"));
		// download, share, web link, then the arrows back and next (brought to the front)
		List<Button> buttons = views(gallery, Button.class, null, false);

		ImageSwitcher switcher = views(activity, ImageSwitcher.class).get(0);
		touch(activity, switcher, 10); // a tap that drifts a little stays on the photo
		Host.idle(500);
		assertEquals(PHOTO1, shown(activity));
		// A drag of -100 moves to the next photo.
		touch(activity, switcher, -100);
		until(() -> shown(activity) == PHOTO2);
		// The web link button is shown on the second photo.
		assertTrue(buttons.get(2).isShown());
		buttons.get(2).performClick();
		Host.idle(100);
		// The link opens outside the app, and the last outside intent carries its address.
		Intent shop = Host.outside.get(Host.outside.size() - 1);
		assertEquals("http://media.example/shop.html", shop.getDataString());
		// The back arrow returns to the first photo.
		buttons.get(3).performClick();
		until(() -> shown(activity) == PHOTO1);
		// Thumbnail child 2 picks the third photo.
		touch(activity, views(activity, ThumbnailGallery.class).get(0).getChildAt(2), 0);
		until(() -> shown(activity) == PHOTO3);

		touch(activity, switcher, 0);
		// A plain tap on the photo opens the full screen on the same photo.
		PhotoGalleryFullScreen full = Host.idleUntil(PhotoGalleryFullScreen.class, 2000);
		until(() -> shown(full) == PHOTO3);
		List<Button> fullButtons = views(full, Button.class);
		fullButtons.get(0).performClick();
		File saved = new File(AiRpassManagement.getPhotoBasePath(), "photo3.png");
		// The save counts as done once the media scanner has been given the file's path.
		until(() -> ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
		assertEquals("Marry Wed", saved.getParentFile().getName());
		assertTrue(saved.isFile());
		fullButtons.get(1).performClick();
		FacebookSharing sharing = Host.idleUntil(FacebookSharing.class, 1000);
		// The sharing screen is handed a file named after the photo.
		File cached = new File(sharing.getIntent().getStringExtra("local_image_path"));
		assertEquals("photo3.png", cached.getName());
		assertTrue(cached.isFile());
		StubServer.feedback("USER_PHOTOGALLERY_DETECTED");
		StubServer.feedback("USER_DID_SAVE_PHOTO_TO_ALBUM_FULLSCREEN");
		StubServer.feedback("USER_PREPARE_SHARE_GALLERY_FULLSCREEN");
	}

	@Test
	public void photosWithAnIconTagShowWithoutAnIconMap() throws Exception {
		Field iconMap = PhotoGallery.class.getDeclaredField("icon_map");
		iconMap.setAccessible(true);
		// icon_map is static, so it is cleared directly as well as from the trackable; otherwise a
		// map from an earlier run would remain.
		iconMap.set(null, null);
		activity.getDisplayTargets().get("gallery").getTrackable().remove("icon_map");
		ShadowARViewActivity.show("gallery");
		Host.idle(500);
		until(() -> shown(activity) == PHOTO1);
		touch(activity, views(activity, ImageSwitcher.class).get(0), 0);
		PhotoGalleryFullScreen full = Host.idleUntil(PhotoGalleryFullScreen.class, 2000);
		until(() -> shown(full) == PHOTO1);
		// Child 1 of the full screen's thumbnails is the second photo.
		touch(full, views(full, ThumbnailGallery.class).get(0).getChildAt(1), 0);
		until(() -> shown(full) == PHOTO2);
	}
}
