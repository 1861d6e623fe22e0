/*
 * Tests video targets on the AR screen. The target is shown, a tap toggles play and pause, a tap
 * after the end replays from the start, a double tap opens FullscreenPlayback, and hiding the
 * target releases the player. The tap helper sends single or quick repeated touches at one point.
 * Host.player looks up the MediaPlayer for a source path or URL, and StubServer records the
 * feedback events each step sends.
 */
package tw.net.quavalin.airpass.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import tw.net.quavalin.stubs.Host;
import tw.net.quavalin.stubs.ShadowARViewActivity;
import tw.net.quavalin.stubs.StubServer;

public class VideoTargetTest extends ARScreenCase {

	@Before
	public void setUp() {
		StubServer.received.clear();
	}

	/** Taps the target this many times in quick succession, then waits past the double-tap timeout. */
	private void tap(int times) {
		for (int i = 0; i < times; i++) {
			// All taps hit the same point (160, 200), and 100 ms apart counts as quick succession.
			touch(activity, 160, 200, 0);
			Host.idle(100);
		}
		// The final 400 ms lets the double-tap timeout pass, so a single touch is handled as one
		// tap.
		Host.idle(400);
	}

	@Test
	public void tapsPlayPauseAndReplayTheLocalMovie() throws Exception {
		ShadowARViewActivity.show("local_movie");
		Host.idle(500);
		StubServer.feedback("USER_LOCAL_MOVIE_DETECTED");
		MediaPlayer player = Host.player(new File(AiRpassManagement.getPostDiretory(), "video/local.mp4").getAbsolutePath());
		assertFalse(player.isPlaying());
		tap(1);
		assertTrue(player.isPlaying());
		StubServer.feedback("USER_RESUME_MOVIE");
		tap(1);
		assertFalse(player.isPlaying());
		StubServer.feedback("USER_PAUSE_MOVIE");
		tap(1);
		// Idling for the whole media duration lets the movie end, so the next tap replays rather
		// than resumes.
		Host.idle(Host.MEDIA_DURATION_MS);
		assertFalse(player.isPlaying());
		tap(1);
		assertTrue(player.isPlaying());
		// Position divided by 1000 is whole seconds, so the replay must be within its first
		// second.
		assertEquals(0, player.getCurrentPosition() / 1000);
		StubServer.feedback("USER_REPLAY_MOVIE");
	}

	@Test
	public void doubleTapPlaysFullScreenAndLosingTheTargetUnloads() throws Exception {
		ShadowARViewActivity.show("movie_playlist");
		Host.idle(500);
		StubServer.feedback("USER_MOVIE_PLAYLIST_DETECTED");
		String url = "http://media.example/video/playlist.mp4";
		tap(1);
		// One second of play before the double tap makes the full-screen position at least 1000
		// ms.
		Host.idle(1000);
		tap(2);
		FullscreenPlayback fullscreen = (FullscreenPlayback) Host.front();
		MediaPlayer player = Host.player(url);
		assertTrue(player.isPlaying() && player.getCurrentPosition() >= 1000);
		fullscreen.onBackPressed();
		Host.idle(500);
		assertSame(activity, Host.front());
		// On back, the full-screen activity returns the movie URL, its seek position and whether
		// it was playing, so the target can go on from there.
		Intent result = shadowOf(fullscreen).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(fullscreen).getResultCode());
		assertEquals(url, result.getStringExtra("movieName"));
		assertTrue(result.getIntExtra("currentSeekPosition", 0) >= 1000);
		assertTrue(result.getBooleanExtra("playing", false));
		tap(1);
		player = Host.player(url);
		assertTrue(player.isPlaying());
		// Clears earlier events so only the target-lost feedback is checked below.
		StubServer.received.clear();
		ShadowARViewActivity.hide();
		// 2100 ms after the target is hidden, the player has been released and is in the END
		// state.
		Host.idle(2100);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		StubServer.feedback("USER_TARGET_LOST");
		for (String name : new String[] { "movie_streaming", "http_movie_streaming" }) {
			ShadowARViewActivity.show(name);
			Host.idle(500);
			StubServer.feedback("USER_" + name.toUpperCase() + "_DETECTED");
			// movie_streaming plays stream.mp4 and http_movie_streaming plays http.mp4; each is
			// only PREPARED on detection and is released after being hidden.
			player = Host.player("http://media.example/video/" + (name.startsWith("http") ? "http" : "stream") + ".mp4");
			assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player).getState());
			ShadowARViewActivity.hide();
			Host.idle(2100);
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		}
	}
}
