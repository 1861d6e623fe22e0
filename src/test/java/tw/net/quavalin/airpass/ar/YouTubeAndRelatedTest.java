package tw.net.quavalin.airpass.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.net.quavalin.stubs.Host;
import tw.net.quavalin.stubs.ShadowARViewActivity;
import tw.net.quavalin.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class YouTubeAndRelatedTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	@Test
	public void tapOpensTheFilmAndTheStripOpensRelatedFilms() throws Exception {
		Host.install();
		ARViewActivity activity = Host.startARScreen();
		activity.getInfoButton().showExplanation(false);
		ShadowARViewActivity.show("youtube");
		Host.idle(1500);
		StubServer.feedback("USER_YOUTUBE_DETECTED");

		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 100, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 160, 100, 0));
		Host.idle(400);
		Intent film = Host.outside.get(Host.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, film.getAction());
		assertEquals("vnd.youtube:WeddingFilm01", film.getDataString());
		JSONObject tap = StubServer.feedback("USER_TAP_ON_TARGET_FOR_YOUTUBE");
		assertEquals("http://youtu.be/WeddingFilm01", new JSONObject(tap.getString("message")).getJSONObject("trackable").getString("url"));

		RelatedList strip = (RelatedList) activity.currentOverlay;
		ViewGroup items = (ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) strip.getChildAt(0)).getChildAt(0)).getChildAt(0)).getChildAt(0);
		AsyncImageView toast = (AsyncImageView) items.getChildAt(2);
		for (int i = 0; i < 50 && !toast.isImageReady(); i++) {
			Thread.sleep(100);
			Host.idle(100);
		}
		assertTrue(toast.isImageReady());
		toast.performClick();
		Host.idle(100);
		assertEquals("vnd.youtube://Toast03", Host.outside.get(Host.outside.size() - 1).getDataString());
	}
}
