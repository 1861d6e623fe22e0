/*
 * Drives remote questionnaires that the stub server serves by question_id. open sets the id, shows
 * the target and waits for the first question. answer taps one choice on each of the two questions
 * every fixture here shares. posted waits for the first answers post for an id and parses it, and
 * assertOpened checks the last intent sent outside the app. setUp clears the active Facebook
 * Session, so every test starts logged out, and clears the recorded requests.
 */
package tw.net.quavalin.airpass.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tw.net.quavalin.airpass.ar.QuestionnaireLocalTest.tap;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.widget.LoginButton;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import tw.net.quavalin.stubs.Host;
import tw.net.quavalin.stubs.ShadowARViewActivity;
import tw.net.quavalin.stubs.StubServer;

public class QuestionnaireRemoteTest extends ARScreenCase {

	@Before
	public void setUp() {
		ShadowView.setUseRealDrawTraversals(true);
		Session.setActiveSession(null);
		StubServer.received.clear();
	}

	/** The first shown and enabled view of this class (with an image, for ImageViews), or null. */
	private static <T extends View> T shown(View root, Class<T> type) {
		// Keeps only enabled views. An ImageView counts only once it has a drawable, so callers
		// can wait on it until an image has loaded.
		return views(root, type, null, true).stream().filter(v -> v.isEnabled()
				&& !(v instanceof ImageView && ((ImageView) v).getDrawable() == null)).findFirst().orElse(null);
	}

	private View open(int questionId) throws Exception {
		activity.getDisplayTargets().get("question_remote").getTrackable().put("question_id", questionId);
		ShadowARViewActivity.show("question_remote");
		View root = Host.idleUntil(QuestionnaireActivity.class, 3000).getWindow().getDecorView();
		ShadowARViewActivity.hide();
		// open returns only after the first question is on screen, so answer can tap at once.
		until(() -> find(root, "Coffee or tea?") != null);
		return root;
	}

	private static void answer(View root, String first, String second, String expected) throws Exception {
		// The first tap waits for the second question; the second tap waits for the judgement
		// text, or for nothing when expected is null.
		tap(root, first, "Beach or mountains?");
		tap(root, second, expected);
	}

	private static JSONObject posted(int questionId) throws Exception {
		// The answers post can arrive after the screen changes, so it is awaited before the first
		// one is read.
		until(() -> !StubServer.posted("/v1/questionnaires/" + questionId + "/answers").isEmpty());
		return new JSONObject(StubServer.posted("/v1/questionnaires/" + questionId + "/answers").get(0));
	}

	private void assertOpened(String url) throws Exception {
		until(() -> Host.front() == activity);
		Intent view = Host.outside.get(Host.outside.size() - 1);
		// Action and data are compared as one string, so a failure shows both.
		assertEquals(Intent.ACTION_VIEW + " " + url, view.getAction() + " " + view.getDataString());
	}

	@Test
	public void remoteQuestionnaireJudgesByPathAndPostsTheAnswersWithTheSharingUser() throws Exception {
		View root = open(101);
		answer(root, "Coffee", "Beach", "Sweet pair");
		StubServer.feedback("USER_FINISH_QA");
		until(() -> shown(root, AsyncImageView.class) != null && find(root, "You like what we like.") != null);
		find(root, "Share").performClick();
		View sharing = Host.idleUntil(FacebookSharing.class, 3000).getWindow().getDecorView();
		until(() -> shown(sharing, ImageView.class) != null);	// the judgement's image to post
		// The share button is tapped once before logging in. After the login button runs the me
		// request, a second tap posts the photo, and control returns to the questionnaire.
		find(sharing, "分享").performClick();
		shown(sharing, LoginButton.class).performClick();
		until(() -> Request.executed.contains("me"));
		find(sharing, "分享").performClick();
		until(() -> Host.front() instanceof QuestionnaireActivity);
		// The recorded photo request carries a message built from the user name and the judgement
		// title, and a 64x64 image.
		assertTrue(Request.executed.contains("me/photos message=Test User is a sweet pair with us photo=64x64"));
		JSONObject posted = posted(101);
		assertEquals("[{\"answers\":[1],\"id\":11},{\"answers\":[1],\"id\":12}]", posted.getJSONArray("answers").toString());
		// The answers post includes the id of the Facebook user who shared.
		assertEquals("100000000000001", posted.getJSONObject("user").getString("facebook_user_id"));
		StubServer.feedback("USER_SHARE_QA_RESULT_SUCCESS");
		until(() -> Host.front() == activity);
	}

	@Test
	public void judgementByPathAndByScoreFallsBackToTheDefaultAndRetryStartsAfresh() throws Exception {
		View root = open(101);
		answer(root, "Coffee", "Mountains", "Calm pair");	// path 1-2: none, so the default
		// Again restarts at the first question, and the next round's answers replace the earlier
		// ones in the post.
		tap(root, "Again", "Coffee or tea?");
		answer(root, "Tea", "Mountains", null);	// path 2-2: the web judgement
		assertOpened("http://media.example/quiz/mountain-tea.html");
		assertEquals("[{\"answers\":[2],\"id\":11},{\"answers\":[2],\"id\":12}]", posted(101).getJSONArray("answers").toString());

		// Questionnaire 102 judges by the summed score of the choices rather than by path.
		View scored = open(102);
		answer(scored, "Coffee", "Beach", "Sweet pair");	// score 2, in 0..2
		tap(scored, "Again", "Coffee or tea?");
		answer(scored, "Tea", "Beach", "Calm pair");	// score 4: only the catch-all -1..-1
		tap(scored, "Again", "Coffee or tea?");
		answer(scored, "Tea", "Mountains", null);	// score 5, in 5..
		assertOpened("http://media.example/quiz/high-score.html");

		View unmatched = open(106);	// 101 without its default judgement and its limit
		answer(unmatched, "Coffee", "Mountains", null);	// path 1-2: no judgement to show, the guest leaves
		Host.front().onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Answers are posted even when the guest leaves with back and confirms the dialog.
		assertEquals("[{\"answers\":[1],\"id\":11},{\"answers\":[2],\"id\":12}]", posted(106).getJSONArray("answers").toString());
	}

	@Test
	public void goalsWithoutAJudgementEndAsTheirTypeSays() throws Exception {
		// Questionnaire 103 ends by opening a thanks page, 104 returns to the AR screen, and 105,
		// once given the form's result_collector, opens the form. Each one posts its answers.
		answer(open(103), "Coffee", "Beach", null);
		assertOpened("http://media.example/quiz/thanks.html");
		posted(103);
		answer(open(104), "Coffee", "Beach", null);
		until(() -> Host.front() == activity);
		posted(104);
		JSONObject form = activity.getDisplayTargets().get("question_form").getTrackable();
		activity.getDisplayTargets().get("question_remote").getTrackable().put("result_collector", form.getJSONObject("result_collector"));
		answer(open(105), "Coffee", "Beach", null);
		until(() -> Host.front() instanceof ResultCollectorActivity);
		posted(105);
	}

	@Test
	public void aQuestionnaireTheServerCannotGiveClosesWithANetworkMessage() throws Exception {
		// The stub server has no questionnaire with id 999, so the network toast appears and the
		// screen returns to the AR activity.
		activity.getDisplayTargets().get("question_remote").getTrackable().put("question_id", 999);
		ShadowARViewActivity.show("question_remote");
		until(() -> "請確定網路連線品質是否良好".equals(ShadowToast.getTextOfLatestToast()));
		ShadowARViewActivity.hide();
		until(() -> Host.front() == activity);
	}
}
