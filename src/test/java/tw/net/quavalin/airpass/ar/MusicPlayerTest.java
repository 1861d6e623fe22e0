package tw.net.quavalin.airpass.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import tw.net.quavalin.stubs.Host;
import tw.net.quavalin.stubs.ShadowARViewActivity;
import tw.net.quavalin.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

	private static final String SONG1 = "http://media.example/music/song1.mp3";
	private static final String SONG2 = "http://media.example/music/song2.mp3";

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

	static <T extends View> List<T> find(View v, Class<T> type, List<T> found) {
		if (type.isInstance(v))
			found.add(type.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				find(((ViewGroup) v).getChildAt(i), type, found);
		return found;
	}

	static String texts(View v) {
		StringBuilder s = new StringBuilder();
		for (TextView t : find(v, TextView.class, new ArrayList<TextView>()))
			s.append(t.getText()).append('|');
		return s.toString();
	}

	static void tap(ARViewActivity activity, View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void musicTargetListsTheAlbumPlaysRowsInTurnAndBackStopsIt() throws Exception {
		ShadowARViewActivity.show("music");
		Host.idle(500);
		MusicPlayer player = find(activity.getWindow().getDecorView(), MusicPlayer.class, new ArrayList<MusicPlayer>()).get(0);
		assertEquals("Our Wedding Songs|The Groom\nThe Bride|第一首|First Dance|Last Waltz|", texts(player));
		StubServer.feedback("USER_MUSIC_PLAYER_DETECTED");

		List<MusicItemView> rows = find(player, MusicItemView.class, new ArrayList<MusicItemView>());
		tap(activity, rows.get(0));
		Host.idle(200);
		assertTrue(Host.player(SONG1).isPlaying());
		Host.idle(Host.MEDIA_DURATION_MS);
		MediaPlayer second = Host.player(SONG2);
		assertTrue(second.isPlaying());

		activity.onBackPressed();
		Host.idle(100);
		assertNull(player.getParent());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
	}
}
