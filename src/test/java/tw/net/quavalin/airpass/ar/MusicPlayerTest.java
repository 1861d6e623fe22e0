/*
 * Tests the music target's overlay and the service's media players through Robolectric's shadow
 * MediaPlayer. The first test shows the target and checks the listed album. It then plays rows in
 * turn as each song completes, and checks that back removes the overlay and releases the playing
 * player. The second calls the service directly to check that a replaced player and an unopenable
 * one both end in END. The third builds MusicPlayer from edited trackables to check which entries
 * become rows.
 */
package tw.net.quavalin.airpass.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import tw.net.quavalin.stubs.Host;
import tw.net.quavalin.stubs.ShadowARViewActivity;
import tw.net.quavalin.stubs.StubServer;

public class MusicPlayerTest extends ARScreenCase {

	private static final String SONG1 = "http://media.example/music/song1.mp3";
	private static final String SONG2 = "http://media.example/music/song2.mp3";

	@Test
	public void musicTargetListsTheAlbumPlaysRowsInTurnAndBackStopsIt() throws Exception {
		ShadowARViewActivity.show("music");
		until(() -> activity.currentOverlay instanceof MusicPlayer);	// it comes up from a thread of its own
		Host.idle(500);
		MusicPlayer player = views(activity.getWindow().getDecorView(), MusicPlayer.class, null, false).get(0);
		StringBuilder texts = new StringBuilder();
		for (TextView t : views(player, TextView.class, null, false))
			texts.append(t.getText()).append('|');
		assertEquals("Our Wedding Songs|The Groom\nThe Bride|第一首|First Dance|Last Waltz|", texts.toString());
		StubServer.feedback("USER_MUSIC_PLAYER_DETECTED");

		List<MusicItemView> rows = views(player, MusicItemView.class, null, false);
		touch(activity, rows.get(0), 0);
		Host.idle(200);
		assertTrue(Host.player(SONG1).isPlaying());
		// Advancing by one song's length lets SONG1 complete, and its completion starts the next
		// row's song.
		Host.idle(Host.MEDIA_DURATION_MS);
		MediaPlayer second = Host.player(SONG2);
		assertTrue(second.isPlaying());

		activity.onBackPressed();
		Host.idle(100);
		assertNull(player.getParent());
		// END means the player was released, not just paused.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
	}

	@Test
	public void theServiceReleasesAReplacedPlayerAndOneWhoseFileCannotOpen() {
		// Taken before the calls, so its state can be checked after it has been replaced.
		MediaPlayer background = Host.player("http://media.example/music/background.mp3");
		activity.airpassService.playARViewMusic(SONG1);
		activity.airpassService.playTargetMusic(SONG1);
		// SONG1's player is still preparing when SONG2 replaces it.
		MediaPlayer preparing = Host.player(SONG1);
		activity.airpassService.playTargetMusic(SONG2);
		Host.idle(100);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(background).getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(preparing).getState());
		assertTrue(Host.player(SONG2).isPlaying());

		String missing = "/sdcard/music/missing.mp3";
		// Makes setting this path as a data source throw, so the player never opens.
		ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("No such file"));
		activity.airpassService.playARViewMusic(missing);
		// Host.players keeps players in creation order, so the last one is the player just made
		// for the missing file.
		MediaPlayer unopened = Host.players.get(Host.players.size() - 1);
		activity.airpassService.playTargetMusic(missing);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(unopened).getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(Host.players.get(Host.players.size() - 1)).getState());
	}

	@Test
	public void partialTrackablesBuildAndReleasingThePlayerStopsTheProgress() throws Exception {
		DisplayTarget target = activity.getDisplayTargets().get("music");
		// Copied through its JSON text, so the edits below leave the shown target's trackable
		// unchanged.
		JSONObject trackable = new JSONObject(target.getTrackable().toString());
		trackable.getJSONArray("music").put("not a song");
		List<MusicItemView> rows = views(new MusicPlayer(activity, target, trackable), MusicItemView.class, null, false);
		// The plain string is not a song, so only the two album songs give rows.
		assertEquals(2, rows.size());
		trackable.remove("music");
		assertEquals(0, views(new MusicPlayer(activity, target, trackable), MusicItemView.class, null, false).size());
		// An empty trackable must still build without throwing.
		new MusicPlayer(activity, target, new JSONObject());

		MusicItemView.musicPlay(rows.get(0));
		Host.idle(200);
		assertTrue(Host.player(SONG1).isPlaying());
		MusicItemView.releaseMusicPlayer();
		// Passes only if nothing fails while the idled time runs after the release.
		Host.idle(300);
	}
}
