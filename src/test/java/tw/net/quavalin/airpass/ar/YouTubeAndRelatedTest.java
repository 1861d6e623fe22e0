/*
 * Drives the AR screen with the youtube target in the camera's view. A tap on the screen must
 * start a VIEW intent for the film outside the app, and the tap feedback must report the film's
 * watch URL. A click on the third thumbnail of the strip that then shows must start that film. The
 * second test dismisses a strip built for the music target and checks that it is dismissed after
 * 1.1 s.
 */
package tw.net.quavalin.airpass.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;

import tw.net.quavalin.stubs.Host;
import tw.net.quavalin.stubs.ShadowARViewActivity;
import tw.net.quavalin.stubs.StubServer;

public class YouTubeAndRelatedTest extends ARScreenCase {

	@Test
	public void tapOpensTheFilmAndTheStripOpensRelatedFilms() throws Exception {
		ShadowARViewActivity.show("youtube");
		Host.idle(1500);
		// Waits in real time until the server holds the detection feedback, so the target is
		// tracked before the tap.
		StubServer.feedback("USER_YOUTUBE_DETECTED");

		touch(activity, 160, 100, 0);
		Host.idle(400);
		Intent film = Host.outside.get(Host.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, film.getAction());
		assertEquals("vnd.youtube:WeddingFilm01", film.getDataString());
		JSONObject tap = StubServer.feedback("USER_TAP_ON_TARGET_FOR_YOUTUBE");
		assertEquals("http://www.youtube.com/watch?v=WeddingFilm01", new JSONObject(tap.getString("message")).getJSONObject("trackable").getString("url"));

		RelatedList strip = (RelatedList) activity.currentOverlay;
		ViewGroup items = (ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) strip.getChildAt(0)).getChildAt(0)).getChildAt(0)).getChildAt(0);
		AsyncImageView toast = (AsyncImageView) items.getChildAt(2);
		until(toast::isImageReady);
		toast.performClick();
		Host.idle(100);
		assertEquals("vnd.youtube://Toast03", Host.outside.get(Host.outside.size() - 1).getDataString());
	}

	@Test
	public void stripWithoutRelatedListDismisses() {
		RelatedList strip = new RelatedList(activity, activity.getDisplayTargets().get("music"));
		strip.dismiss(null);
		Host.idle(1100);
		assertTrue(strip.isDismissed());
	}
}
