package tw.net.quavalin.airpass.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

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
		Host.idle(Host.MEDIA_DURATION_MS);
		MediaPlayer second = Host.player(SONG2);
		assertTrue(second.isPlaying());

		activity.onBackPressed();
		Host.idle(100);
		assertNull(player.getParent());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
	}
}
