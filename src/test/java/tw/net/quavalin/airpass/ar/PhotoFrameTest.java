/*
 * Tests the photo frame screen: choosing frames, flash, shooting a framed photo into the album,
 * sharing, the next-step questionnaire, camera switching, using an album photo instead of the
 * camera, and the venue location check. The helpers find widgets by what they draw. A button is
 * found by a colour in its picture, the current frame by its centre pixel, and the photo under the
 * frame by a pixel near its top right corner, so the tests rely on the stub images using exactly
 * these colours. PhotoFrame keeps its state in statics across runs, so setUp resets them and
 * tearDown finishes every activity left in front.
 */
package tw.net.quavalin.airpass.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import tw.net.quavalin.stubs.Host;
import tw.net.quavalin.stubs.ShadowARViewActivity;
import tw.net.quavalin.stubs.ShadowDeviceCamera;
import tw.net.quavalin.stubs.StubServer;

public class PhotoFrameTest extends ARScreenCase {

	/**
	 * Centre colours of the stub frame images; PICKED fills the photo written for the album test.
	 */
	private static final int RED = 0xFFE53935, GREEN = 0xFF43A047, BLUE = 0xFF1E88E5, PICKED = 0xFFFFEB3B;
	/**
	 * Colours drawn in the stub button pictures, which buttons() scans for; these are
	 * package-visible so other tests can find the same buttons.
	 */
	static final int SHOOT = 0xFF1976D2, FLASH = 0xFFFFC107, NO_FLASH = 0xFF616161, SWITCH = 0xFF00897B,
			SHARE = 0xFF3949AB, ARROW = 0xFF8D6E63, NEXT = 0xFFF57C00, CHOOSE_CAMERA = 0xFF0277BD, CHOOSE_ALBUM = 0xFF6A1B9A;

	private File album;

	@Before
	public void setUp() throws Exception {
		// Shot photos are expected in this folder; takesAFramedPhotoAndSharesIt expects exactly
		// one file there after its shot.
		album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Marry Wed");
		// PhotoFrame keeps these statics from the last run: first frame, preview, gallery out, back camera
		Object[][] statics = { { "imageSwitcherPosition", -1 }, { "isPreview", true }, { "isSecondLayer", true },
				{ "type", PhotoFramePreviewSurface.CameraType.BackCamera } };
		for (Object[] s : statics) {
			Field f = PhotoFrame.class.getDeclaredField((String) s[0]);
			f.setAccessible(true);
			// The fields are static, so the target object passed is null.
			f.set(null, s[1]);
		}
	}

	/** Leaves the app, so no PhotoFrame of this test stays in front polling the location. */
	@After
	public void tearDown() {
		// Capped at ten rounds, so a screen that never finishes cannot loop forever; each idle
		// lets the next activity come to the front.
		for (int i = 0; i < 10 && Host.front() != null; i++) {
			Host.front().finish();
			Host.idle(16);
		}
	}

	/** Shows the target and waits until its PhotoFrame has loaded its frames. */
	static PhotoFrame openFrame(String target) throws Exception {
		ShadowARViewActivity.show(target);
		PhotoFrame frame = Host.idleUntil(PhotoFrame.class, 3000);
		ShadowARViewActivity.hide();
		return framesLoaded(frame);
	}

	private static PhotoFrame framesLoaded(PhotoFrame frame) throws Exception {
		// A frame counts as loaded when the switcher shows a bitmap (a non-zero centre pixel) and
		// every async image view has its image.
		until(() -> shownFrameColor(frame) != 0 && views(frame, AsyncImageView.class).stream().allMatch(AsyncImageView::isImageReady));
		return frame;
	}

	/** The visible buttons whose picture has this colour, in layout order. */
	static List<Button> buttons(Activity a, int color) {
		List<Button> found = new ArrayList<Button>();
		for (Button b : views(a, Button.class)) {
			// Every button background must be a BitmapDrawable, or this cast throws.
			Bitmap bmp = ((BitmapDrawable) b.getBackground()).getBitmap();
			for (int x = 0; x < bmp.getWidth(); x++)
				if (bmp.getPixel(x, bmp.getHeight() / 2) == color) {
					found.add(b);
					break;
				}
		}
		return found;
	}

	private static int shownFrameColor(PhotoFrame frame) {
		ImageView shown = (ImageView) views(frame, ImageSwitcher.class).get(0).getCurrentView();
		Bitmap bmp = shown.getDrawable() == null ? null : ((BitmapDrawable) shown.getDrawable()).getBitmap();
		// 0 means no image yet; an opaque frame colour is never 0, because its alpha byte is FF.
		return bmp == null ? 0 : bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2);
	}

	/** Whether a visible image shows a picture with this colour in its top right corner. */
	private static boolean showsPicture(Activity a, int color) {
		for (ImageView v : views(a, ImageView.class)) {
			Bitmap bmp = v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
			// In a framed photo the centre holds the frame colour and this corner pixel holds the
			// camera's picture, as the checks in takesAFramedPhotoAndSharesIt show.
			if (bmp != null && near(color, bmp.getPixel(bmp.getWidth() - 3, 3)))
				return true;
		}
		return false;
	}

	/** Colours of a JPEG: each channel within 12. */
	private static boolean near(int expected, int actual) {
		// Compares the four 8-bit channels, alpha included, one shift at a time. For the blue
		// channel of GREEN, 0x47 is 71: a decoded 80 passes with a gap of 9, but 90 fails with 19.
		for (int shift = 0; shift < 32; shift += 8)
			if (Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) > 12)
				return false;
		return true;
	}

	private static Camera camera(PhotoFrame frame) {
		return views(frame, PhotoFramePreviewSurface.class).get(0).getCamera();
	}

	/** The device's image store: one row, with the file's path in DATA. */
	public static class Images extends ContentProvider {
		private ContentValues row;

		public boolean onCreate() { return true; }
		/**
		 * Keeps only the last inserted row and answers with that row's URI appended to the given
		 * one.
		 */
		public Uri insert(Uri uri, ContentValues values) { row = values; return Uri.withAppendedPath(uri, "1"); }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query returns this single row, whatever its arguments, so it must follow an
			// insert.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.ImageColumns.DATA });
			cursor.addRow(new Object[] { row.getAsString(MediaStore.Images.ImageColumns.DATA) });
			return cursor;
		}
		public String getType(Uri uri) { return "image/jpeg"; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void takesAFramedPhotoAndSharesIt() throws Exception {
		PhotoFrame frame = openFrame("frame_choosing");
		assertEquals(RED, shownFrameColor(frame));
		StubServer.feedback("USER_PHOTOFRAME_DETECTED");
		// a thumbnail tap, the arrows and a swipe change the frame
		ThumbnailGallery gallery = views(frame, ThumbnailGallery.class).get(0);
		// Children exist only for visible positions, so adapter position 2 becomes child index 2
		// minus the first visible position.
		View third = gallery.getChildAt(2 - gallery.getFirstVisiblePosition());
		touch(frame, third, 0);
		assertEquals(BLUE, shownFrameColor(frame));
		// The second arrow moves forward: from the last frame, BLUE, it wraps to RED, and the
		// first arrow then wraps back to BLUE.
		buttons(frame, ARROW).get(1).performClick();
		assertEquals(RED, shownFrameColor(frame));
		buttons(frame, ARROW).get(0).performClick();
		assertEquals(BLUE, shownFrameColor(frame));
		// A drag of 100 from BLUE shows GREEN.
		touch(frame, views(frame, ImageSwitcher.class).get(0), 100);
		assertEquals(GREEN, shownFrameColor(frame));

		// the flash button turns the torch on and off
		buttons(frame, FLASH).get(0).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(frame).getParameters().getFlashMode());
		buttons(frame, NO_FLASH).get(0).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(frame).getParameters().getFlashMode());

		// the shutter saves the framed photo and shows it for review
		buttons(frame, SHOOT).get(0).performClick();
		Host.idle(100);
		// Exactly one file means the shot wrote one photo and nothing else into the album.
		File[] saved = album.listFiles();
		assertEquals(1, saved.length);
		Bitmap photo = BitmapFactory.decodeFile(saved[0].getPath());
		// The saved JPEG holds both layers: the frame colour at the centre and the camera picture
		// in the corner.
		assertTrue(near(GREEN, photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2)));
		assertTrue(near(ShadowDeviceCamera.PHOTO_COLOR, photo.getPixel(photo.getWidth() - 3, 3)));
		assertTrue(showsPicture(frame, ShadowDeviceCamera.PHOTO_COLOR));
		// After the shot the shutter is gone while the photo is under review.
		assertTrue(buttons(frame, SHOOT).isEmpty());
		StubServer.feedback("USER_TAKE_PHOTOFRAME");

		// share opens the sharing screen with that file and the frame's message
		buttons(frame, SHARE).get(0).performClick();
		FacebookSharing sharing = Host.idleUntil(FacebookSharing.class, 1000);
		// The sharing screen receives the same path the album file was saved at.
		assertEquals(saved[0].getPath(), sharing.getIntent().getStringExtra("local_image_path"));
		assertEquals("Green is our colour!", sharing.getIntent().getStringExtra("sharing_message"));
		StubServer.feedback("USER_PREPARE_SHARE_PHOTOFRAME");
	}

	@Test
	public void switchCameraRestartsWithTheOtherCamera() throws Exception {
		PhotoFrame back = openFrame("frame_choosing");
		// Switching finishes this PhotoFrame and starts a new one; setUp's comment names the
		// static type as the remembered camera.
		buttons(back, SWITCH).get(0).performClick();
		Host.idle(100);
		// The new frame is whatever activity is in front after the idle.
		PhotoFrame front = framesLoaded((PhotoFrame) Host.front());
		assertTrue(back.isDestroyed());
		Camera.CameraInfo info = new Camera.CameraInfo();
		// The facing of the camera opened last shows which side the new frame uses.
		Camera.getCameraInfo(ShadowCamera.getLastOpenedCameraId(), info);
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, info.facing);
		buttons(front, SWITCH).get(0).performClick();
		Host.idle(100);
		assertTrue(front.isDestroyed());
		Camera.getCameraInfo(ShadowCamera.getLastOpenedCameraId(), info);
		assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, info.facing);
	}

	@Test
	public void switchingToACameraTheDeviceLacksShowsNoPreviewAndSwitchesBack() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		ShadowCamera.clearCameraInfo();
		// A fresh CameraInfo has facing 0, the back value, so the device now lists a single back
		// camera with id 0.
		ShadowCamera.addCameraInfo(0, back);	// a device without a front camera
		PhotoFrame frame = openFrame("frame_choosing");
		buttons(frame, SWITCH).get(0).performClick();
		Host.idle(100);
		PhotoFrame front = framesLoaded((PhotoFrame) Host.front());	// its surface opens no camera
		buttons(front, SWITCH).get(0).performClick();
		Host.idle(100);
		assertTrue(front.isDestroyed());
		// The last opened camera is the back one again, so the front frame opened none.
		Camera.getCameraInfo(ShadowCamera.getLastOpenedCameraId(), back);
		assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, back.facing);
	}

	@Test
	public void nextStepOpensTheQuestionnaireWithThePhoto() throws Exception {
		PhotoFrame frame = openFrame("frame");
		buttons(frame, SHOOT).get(0).performClick();
		// Next is pressed right after the shot, with no idle, and the questionnaire still gets the
		// saved file's path.
		buttons(frame, NEXT).get(0).performClick();
		QuestionnaireActivity questionnaire = Host.idleUntil(QuestionnaireActivity.class, 1000);
		assertEquals(album.listFiles()[0].getPath(), questionnaire.getIntent().getStringExtra("InjectedImagePath"));
		assertTrue(questionnaire.getIntent().getStringExtra("module").contains("Send this photo to the couple?"));
		StubServer.feedback("USER_TAP_ON_NEXT_STEP");
	}

	@Test
	public void sourceChoosingOpensTheCameraOrAnAlbumPhoto() throws Exception {
		ShadowARViewActivity.show("buttons_2d");
		Host.idle(500);
		ShadowARViewActivity.hide();
		// The photo button is the overlay's child with id 0.
		View photoButton = ((ButtonTarget2D) activity.currentOverlay).findViewById(0);
		photoButton.performClick();
		buttons(activity, CHOOSE_CAMERA).get(0).performClick();
		PhotoFrame frame = framesLoaded(Host.idleUntil(PhotoFrame.class, 1000));
		// Choosing the camera gives a frame with a live preview surface.
		assertEquals(1, views(frame, PhotoFramePreviewSurface.class).size());
		frame.onBackPressed();
		Host.idleUntil(ARViewActivity.class, 1000);

		File picked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "picked.jpg");
		picked.getParentFile().mkdirs();
		Bitmap yellow = Bitmap.createBitmap(90, 120, Bitmap.Config.ARGB_8888);
		yellow.eraseColor(PICKED);
		try (FileOutputStream out = new FileOutputStream(picked)) {
			yellow.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Registers Images under the media store's authority, so the app's resolver reads the
		// picked file's path from it.
		Robolectric.setupContentProvider(Images.class, MediaStore.AUTHORITY);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.DATA, picked.getPath());
		// The returned row URI is what the picker result below carries as its data.
		Uri row = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		photoButton.performClick();
		buttons(activity, CHOOSE_ALBUM).get(0).performClick();
		Host.idle(100);
		// The last intent sent outside the app is the picker request.
		Intent pick = Host.outside.get(Host.outside.size() - 1);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Answers that request as if the user had picked the row.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(row));
		frame = framesLoaded(Host.idleUntil(PhotoFrame.class, 1000));
		// With an album photo there is no preview surface, so no camera is open.
		assertTrue(views(frame, PhotoFramePreviewSurface.class).isEmpty());
		assertTrue(showsPicture(frame, PICKED));
		// RED, because setUp reset the frame position to the first frame.
		assertEquals(RED, shownFrameColor(frame));
		// with no camera, touching the photo brings no shutter back
		touch(frame, views(frame, ImageSwitcher.class).get(0), 0);
		assertTrue(buttons(frame, SHOOT).isEmpty());
		buttons(frame, SHARE).get(0).performClick();
		FacebookSharing sharing = Host.idleUntil(FacebookSharing.class, 1000);
		// The sharing screen gets the picked file's own path, not a new album file.
		assertEquals(picked.getPath(), sharing.getIntent().getStringExtra("local_image_path"));
		assertEquals("Us at the wedding!", sharing.getIntent().getStringExtra("sharing_message"));
		// back from the album photo leaves the frame
		sharing.onBackPressed();
		// Back from the sharing screen returns to the frame, and back again returns to the AR
		// screen.
		Host.idleUntil(PhotoFrame.class, 1000).onBackPressed();
		Host.idleUntil(ARViewActivity.class, 1000);
	}

	/** A GPS fix at this place, now. */
	private void moveTo(double latitude, double longitude) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		// Stamped with the current elapsed time, so the fix carries now rather than zero.
		here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
	}

	@Test
	public void locationGateWarnsOnlyOutsideTheVenues() throws Exception {
		moveTo(25.0790, 121.5270); // about 50 m from the first venue
		PhotoFrame inside = openFrame("frame_choosing");
		// Real time lets the location check run, then an idle runs what it posted.
		Thread.sleep(300);
		Host.idle(100);
		// null means no alert was shown inside the venue.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		inside.onBackPressed();
		Host.idle(10000); // the app takes a GPS fix every 10 s at most

		moveTo(22.6273, 120.3014); // another city
		openFrame("frame_choosing");
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Photo frames work only at the wedding venue.", shadowOf(dialog).getMessage());
		StubServer.feedback("INVALID_LOCATION_FOUND");
		// Accepting the warning leaves the frame for the AR screen.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idleUntil(ARViewActivity.class, 1000);
	}
}
