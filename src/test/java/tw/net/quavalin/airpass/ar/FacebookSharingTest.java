package tw.net.quavalin.airpass.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.net.quavalin.airpass.ar.MusicPlayerTest.find;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.widget.LoginButton;

import tw.net.quavalin.stubs.Host;
import tw.net.quavalin.stubs.ShadowARViewActivity;
import tw.net.quavalin.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookSharingTest {

	private ARViewActivity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	@Before
	public void setUp() throws Exception {
		Host.install();
		Session.setActiveSession(null);
		Request.executed.clear();
		activity = Host.startARScreen();
		activity.getInfoButton().showExplanation(false);
	}

	/** Shows the target, taps the share button on the AR screen and returns the sharing screen. */
	private FacebookSharing openSharing(String target) {
		ShadowARViewActivity.show(target);
		Host.idle(500);
		ViewGroup content = activity.findViewById(android.R.id.content);
		View share = null;
		for (int i = 0; i < content.getChildCount(); i++)
			if (((FrameLayout.LayoutParams) content.getChildAt(i).getLayoutParams()).gravity == (Gravity.TOP | Gravity.CENTER_HORIZONTAL))
				share = content.getChildAt(i);
		MusicPlayerTest.tap(activity, share);
		FacebookSharing sharing = Host.idleUntil(FacebookSharing.class, 1000);
		Host.idle(500);
		return sharing;
	}

	/** Taps 分享, logs in through the login dialog it opens, and taps 分享 again. */
	private void logInAndShare(FacebookSharing sharing, String message) {
		View root = sharing.getWindow().getDecorView();
		Button share = null;
		for (Button b : find(root, Button.class, new ArrayList<Button>()))
			if ("分享".contentEquals(b.getText()))
				share = b;
		share.performClick();
		List<LoginButton> logins = find(root, LoginButton.class, new ArrayList<LoginButton>());
		LoginButton dialogLogin = logins.get(logins.size() - 1);
		assertTrue(dialogLogin.isShown());
		dialogLogin.performClick();
		Host.idle(200);
		assertFalse(dialogLogin.isShown());
		if (message != null)
			find(root, EditText.class, new ArrayList<EditText>()).get(0).setText(message);
		share.performClick();
		Host.idle(200);
	}

	@Test
	public void sharedPhotoIsPostedWithTheEditedMessageAndTheUserComesBack() throws Exception {
		FacebookSharing sharing = openSharing("shared_photo");
		ImageView photo = null;
		for (ImageView v : find(sharing.getWindow().getDecorView(), ImageView.class, new ArrayList<ImageView>()))
			if (v.getScaleType() == ImageView.ScaleType.CENTER_CROP)
				photo = v;
		ImageView shown = photo;
		PhotoGalleryTest.until(() -> shown.getDrawable() != null);
		EditText message = find(sharing.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>()).get(0);
		assertEquals("Our first photo as a family", message.getText().toString());
		assertTrue(message.isShown());

		logInAndShare(sharing, "Edited message");
		assertTrue(Request.executed.contains("me/photos message=Edited message photo=120x90"));
		Host.idle(2000);
		assertTrue(activity == Host.front());
		JSONObject user = new JSONObject(shadowOf(sharing).getResultIntent().getStringExtra("facebookUserObject"));
		assertEquals("100000000000001", user.getString("facebook_user_id"));
		assertEquals("Test User", user.getString("name"));
		StubServer.feedback("USER_SHARE_PHOTO_SUCCESS");
	}

	@Test
	public void sharedLinkIsPostedToTheFeedWithItsFixedMessage() throws Exception {
		FacebookSharing sharing = openSharing("shared_link");
		assertFalse(find(sharing.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>()).get(0).isShown());
		assertTrue(MusicPlayerTest.texts(sharing.getWindow().getDecorView()).contains("|Come and see our wedding site|"));

		logInAndShare(sharing, null);
		assertEquals(Arrays.asList("me", "me/feed message=Come and see our wedding site"), Request.executed.subList(0, 2));
	}
}
