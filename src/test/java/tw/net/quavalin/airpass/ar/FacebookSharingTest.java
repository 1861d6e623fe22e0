/*
 * Tests of the Facebook sharing screen, opened from the AR screen's top-centre button and using
 * the SDK's Session and Request classes. Their static state is reset before each test: the active
 * session, the cancel flag, and the lists of executed and failing requests. The helpers open the
 * screen for a target, tap share, log in through the dialog that tap brings up, and tap share
 * again. The tests check which requests ran, what result intent the screen leaves, and that the AR
 * screen is in front afterwards.
 */
package tw.net.quavalin.airpass.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.widget.LoginButton;

import tw.net.quavalin.stubs.Host;
import tw.net.quavalin.stubs.ShadowARViewActivity;
import tw.net.quavalin.stubs.StubServer;

public class FacebookSharingTest extends ARScreenCase {

	@Before
	public void setUp() {
		// Static state outlives each test, so it is reset here before the screen is opened.
		Session.setActiveSession(null);
		Session.cancelPermissionRequest = false;
		Request.executed.clear();
		Request.failing.clear();
	}

	/** Shows the target, taps the share button on the AR screen and returns the sharing screen. */
	private FacebookSharing openSharing(String target) {
		ShadowARViewActivity.show(target);
		Host.idle(500);
		touch(activity, placed(Gravity.TOP | Gravity.CENTER_HORIZONTAL), 0);
		// Waits up to 1000 ms of clock for the sharing screen, then runs the clock 500 ms more.
		FacebookSharing sharing = Host.idleUntil(FacebookSharing.class, 1000);
		Host.idle(500);
		return sharing;
	}

	/** Taps 分享, logs in through the login dialog it opens, and taps 分享 again. */
	private void logInAndShare(FacebookSharing sharing, String message) {
		View root = sharing.getWindow().getDecorView();
		TextView share = find(root, "分享");
		share.performClick();
		// Taken from the whole tree, shown or not; the dialog's button is the last one.
		List<LoginButton> logins = views(root, LoginButton.class, null, false);
		LoginButton dialogLogin = logins.get(logins.size() - 1);
		assertTrue(dialogLogin.isShown());
		dialogLogin.performClick();
		Host.idle(200);
		// Logging in closes the dialog.
		assertFalse(dialogLogin.isShown());
		// With a null message, the preset text is left as it is.
		if (message != null)
			views(root, EditText.class, null, false).get(0).setText(message);
		share.performClick();
		Host.idle(200);
	}

	@Test
	public void sharedPhotoIsPostedWithTheEditedMessageAndTheUserComesBack() throws Exception {
		FacebookSharing sharing = openSharing("shared_photo");
		// The photo is the last ImageView with CENTER_CROP scaling in the sharing screen.
		ImageView photo = views(sharing.getWindow().getDecorView(), ImageView.class, null, false).stream()
				.filter(v -> v.getScaleType() == ImageView.ScaleType.CENTER_CROP).reduce((first, last) -> last).get();
		// The image arrives while background threads run, so the test waits for a drawable.
		until(() -> photo.getDrawable() != null);
		EditText message = views(sharing.getWindow().getDecorView(), EditText.class, null, false).get(0);
		assertEquals("Our first photo as a family", message.getText().toString());
		assertTrue(message.isShown());

		logInAndShare(sharing, "Edited message");
		// Executed requests are recorded as path plus parameters, here with the photo's size
		// 120x90.
		assertTrue(Request.executed.contains("me/photos message=Edited message photo=120x90"));
		Host.idle(2000);
		assertTrue(activity == Host.front());
		// The screen's result carries the user's profile as JSON.
		JSONObject user = new JSONObject(shadowOf(sharing).getResultIntent().getStringExtra("facebookUserObject"));
		assertEquals("100000000000001", user.getString("facebook_user_id"));
		assertEquals("Test User", user.getString("name"));
		StubServer.feedback("USER_SHARE_PHOTO_SUCCESS");
	}

	@Test
	public void sharedLinkIsPostedToTheFeedWithItsFixedMessage() throws Exception {
		FacebookSharing sharing = openSharing("shared_link");
		// A link share has no editable message; its fixed text is shown instead.
		assertFalse(views(sharing.getWindow().getDecorView(), EditText.class, null, false).get(0).isShown());
		assertNotNull(find(sharing.getWindow().getDecorView(), "Come and see our wedding site"));

		logInAndShare(sharing, null);
		// The profile request runs before the feed post.
		assertEquals(Arrays.asList("me", "me/feed message=Come and see our wedding site"), Request.executed.subList(0, 2));
	}

	@Test
	public void cancelledPublishPermissionUnlocksTheScreen() throws Exception {
		FacebookSharing sharing = openSharing("shared_link");
		Session.cancelPermissionRequest = true;
		logInAndShare(sharing, null);
		// With the permission request cancelled, no post is made and share is enabled again.
		assertTrue(Request.executed.stream().allMatch("me"::equals));
		assertTrue(find(sharing.getWindow().getDecorView(), "分享").isEnabled());
		sharing.onBackPressed();
		Host.idle(100);
		assertTrue(activity == Host.front());
	}

	@Test
	public void shareFailingInTheBackgroundReturnsNoProfile() throws Exception {
		FacebookSharing sharing = openSharing("shared_link");
		Session session = Session.getActiveSession();
		// Opening the session and granting publish permission beforehand lets the later tap post
		// at once, without the login dialog.
		session.open();
		session.requestNewPublishPermissions(new Session.NewPermissionsRequest(sharing, Arrays.asList("publish_actions")));
		Host.idle(200);
		Request.failing.add("me/feed");
		// The screen is paused before the tap, so the failing feed post completes while it is in
		// the background.
		new Instrumentation().callActivityOnPause(sharing);
		find(sharing.getWindow().getDecorView(), "分享").performClick();
		Host.idle(2000);
		StubServer.feedback("USER_SHARE_PHOTO_FAIL");
		new Instrumentation().callActivityOnResume(sharing);
		sharing.onBackPressed();
		Host.idle(100);
		// After a failed share the screen leaves no result.
		assertNull(shadowOf(sharing).getResultIntent());
	}

	@Test
	public void sharedWithoutAProfileComesBackWithoutIt() throws Exception {
		FacebookSharing sharing = openSharing("shared_link");
		// With the profile request failing, the user still returns to the AR screen, but without a
		// result.
		Request.failing.add("me");
		logInAndShare(sharing, null);
		Host.idle(2000);
		assertTrue(activity == Host.front());
		assertNull(shadowOf(sharing).getResultIntent());
	}

	@Test
	public void sharedWithARelatedLinkOpensItAndReturnsTheProfile() throws Exception {
		// Opened directly with share type 3 and request code 7. After sharing, the related URL is
		// opened outside the app and the profile is still returned.
		activity.startActivityForResult(new Intent(activity, FacebookSharing.class).putExtra("share_type", 3)
				.putExtra("sharing_url", "http://media.example/wedding.html").putExtra("related_url", "http://media.example/thanks.html"), 7);
		FacebookSharing sharing = Host.idleUntil(FacebookSharing.class, 1000);
		logInAndShare(sharing, null);
		Host.idle(2000);
		assertEquals("http://media.example/thanks.html", Host.outside.get(Host.outside.size() - 1).getDataString());
		assertTrue(activity == Host.front());
		assertEquals("Test User", new JSONObject(shadowOf(sharing).getResultIntent().getStringExtra("facebookUserObject")).getString("name"));
	}
}
