/*
 * Drives the local questionnaire target from the AR screen that ARScreenCase sets up. The open
 * helper patches the target's question_mode with per-test settings, shows the target and waits for
 * QuestionnaireActivity, then hides the target and returns the questionnaire's decor view. The tap
 * helper clicks an answer once it is enabled and waits for the text that should follow. Each test
 * checks progress labels, retry or passthrough rules, random order, saved results, recreation, and
 * the answers and feedback events that StubServer records. setUp clears StubServer.received so
 * requests from earlier tests are gone.
 */
package tw.net.quavalin.airpass.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowView;

import tw.net.quavalin.stubs.Host;
import tw.net.quavalin.stubs.ShadowARViewActivity;
import tw.net.quavalin.stubs.StubServer;

public class QuestionnaireLocalTest extends ARScreenCase {

	@Before
	public void setUp() {
		StubServer.received.clear();
		ShadowView.setUseRealDrawTraversals(true);	// view animations run as on the device (next question, overlays)
	}

	/** Taps the answer with this text once it can be tapped, and waits for the expected text (if any). */
	static void tap(View root, String answer, String expected) throws InterruptedException {
		// Waits for the answer to be enabled as well as present, because an answer can be on
		// screen but not yet clickable, for example while a wrong answer is being reported.
		until(() -> find(root, answer) != null && find(root, answer).isEnabled());
		find(root, answer).performClick();
		// A null expected makes the condition true at once, so no text is awaited.
		until(() -> expected == null || find(root, expected) != null);
	}

	private View open(JSONObject changes) throws Exception {
		// The trackable JSON is edited in place, so the changes must be made before show() makes
		// the questionnaire read it.
		JSONObject module = activity.getDisplayTargets().get("question_local").getTrackable();
		for (java.util.Iterator<String> keys = changes.keys(); keys.hasNext();) {
			String key = keys.next();
			// Only the given keys under question_mode are overwritten; every other setting keeps
			// its fixture value.
			module.getJSONObject("question_mode").put(key, changes.get(key));
		}
		ShadowARViewActivity.show("question_local");
		QuestionnaireActivity q = Host.idleUntil(QuestionnaireActivity.class, 3000);
		// The target is hidden once the questionnaire is up; the questionnaire stays in front.
		ShadowARViewActivity.hide();
		return q.getWindow().getDecorView();
	}

	@Test
	public void localQuestionnaireRetriesSavesTheChoiceResultAndPostsTheAnswersOnLeaving() throws Exception {
		// An empty patch keeps the fixture's rules, where a wrong answer must be retried.
		View root = open(new JSONObject());
		QuestionnaireActivity q = (QuestionnaireActivity) Host.front();
		StubServer.feedback("USER_START_QA");
		// With three pages, progress shows 1/3 as 33% and 2/3 as 66%, so the fraction is cut down
		// to a whole percent rather than rounded.
		until(() -> find(root, "Where did we meet?") != null && find(root, "33%") != null);
		tap(root, "At school", "Not quite, try again");
		// The retry message must be gone before the next answer is tapped, so that tap does not
		// land while answers are blocked.
		until(() -> find(root, "Not quite, try again") == null);
		tap(root, "At work", "Which song did we dance to?");
		assertNotNull(find(root, "66%"));
		tap(root, "Moon River", "Our first dance.");
		tap(root, "Vote", "Keep a photo of the day?");
		assertNotNull(find(root, "100%"));
		tap(root, "Yes", "Our photo");
		tap(root, "Save", null);	// enabled once the image is loaded
		until(() -> find(root, "Our photo") == null);
		StubServer.feedback("USER_DID_SAVE_QA_CHOICE_RESULT");
		StubServer.feedback("USER_FINISH_QA");
		// The saved choice result is result.png under the photo base path, and its absolute path
		// must reach the media scanner.
		File saved = new File(AiRpassManagement.getPhotoBasePath(), "result.png");
		assertTrue(saved.getPath().endsWith("Pictures/Marry Wed/result.png") && saved.isFile());
		until(() -> ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));

		// Back steps through the pages in reverse. The third press, on the first page, asks for
		// confirmation, and the positive button leaves to the AR screen.
		q.onBackPressed();
		until(() -> find(root, "Which song did we dance to?") != null);
		q.onBackPressed();
		until(() -> find(root, "Where did we meet?") != null);
		q.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> Host.front() == activity);
		StubServer.feedback("USER_LEAVE_QA_RESULT");
		JSONObject posted = new JSONObject(StubServer.posted("/v1/questionnaires/0/answers").get(0));
		// After the back presses, the expected body holds a single entry: question id 2 with
		// answer 1.
		assertEquals("[{\"answers\":[1],\"id\":2}]", posted.getJSONArray("answers").toString());
		assertNotNull(posted.getJSONObject("user").getString("identifier"));
	}

	@Test
	public void passthroughGoesOnAfterAWrongAnswerAndProgressEndsAtTheLimit() throws Exception {
		// PASSTHROUGH with limit 2 shows two pages, so progress starts at 1/2 = 50%, and a wrong
		// answer moves on instead of asking for a retry.
		View root = open(new JSONObject("{\"answer_rule\": \"PASSTHROUGH\", \"limit\": 2}"));
		until(() -> find(root, "Where did we meet?") != null && find(root, "50%") != null);
		tap(root, "At school", "Which song did we dance to?");
		assertNotNull(find(root, "100%"));
		// The expected text is already on the last page, so this tap returns at once; the retry
		// message must still never appear.
		tap(root, "Yesterday", "Which song did we dance to?");
		StubServer.feedback("USER_FINISH_QA");
		assertNull(find(root, "Not quite, try again"));
	}

	@Test
	public void randomOrderChecksTheAnswerOfTheQuestionShown() throws Exception {
		JSONArray questions = new JSONArray();
		// Each of the six questions lists the choices 1 to 6, and its right answer is its own
		// number, so "Pick 4" is answered by tapping 4.
		for (int i = 1; i <= 6; i++)
			questions.put(new JSONObject().put("type", "MULTIPLECHOICE").put("description", "Pick " + i)
					.put("answer", new JSONArray().put(i)).put("choices", new JSONArray("[{text:1},{text:2},{text:3},{text:4},{text:5},{text:6}]")));
		activity.getDisplayTargets().get("question_local").getTrackable().put("questions", questions);
		View root = open(new JSONObject("{\"mode\": \"RANDOM\", \"limit\": 6}"));
		StringBuilder order = new StringBuilder();
		for (int page = 1; page <= 6; page++) {
			int shown = page;
			// Pages are labelled Q1 to Q6. Choice 1 being enabled shows the page accepts taps.
			until(() -> find(root, "Q" + shown) != null && find(root, "1").isEnabled());
			// Records each description the first time it is seen. Each page adds exactly one new
			// digit, so after page n the order string has length n.
			for (int i = 1; i <= 6; i++)
				if (find(root, "Pick " + i) != null && order.indexOf("" + i) < 0)
					order.append(i);
			assertEquals(page, order.length());
			// Taps the digit of the question just shown. No retry message means the check used the
			// question on screen, not the questions' order in the fixture.
			find(root, order.substring(page - 1, page)).performClick();
			Host.idle(100);
			assertNull("page " + page + " of " + order, find(root, "Not quite, try again"));
		}
		StubServer.feedback("USER_FINISH_QA");
	}

	@Test
	public void retryWithoutAReminderPostsOnlyTheRightAnswer() throws Exception {
		JSONObject module = activity.getDisplayTargets().get("question_local").getTrackable();
		// Without error_reminder, and with the result_collector copied from question_form, a wrong
		// answer gives no message and the last answer opens the form.
		module.remove("error_reminder");
		module.put("result_collector", activity.getDisplayTargets().get("question_form").getTrackable().getJSONObject("result_collector"));
		View root = open(new JSONObject("{\"limit\": 1}"));
		tap(root, "At school", null);	// wrong: the answers come back after two seconds
		tap(root, "At work", null);
		Host.idleUntil(ResultCollectorActivity.class, 3000);
		until(() -> !StubServer.posted("/v1/questionnaires/0/answers").isEmpty());
		JSONObject posted = new JSONObject(StubServer.posted("/v1/questionnaires/0/answers").get(0));
		// Only the retried right answer is posted: "At work" as 2, for question id 0. The earlier
		// wrong tap is absent.
		assertEquals("[{\"answers\":[2],\"id\":0}]", posted.getJSONArray("answers").toString());
	}

	@Test
	public void aRecreatedQuestionnaireGoesOnFromItsPage() throws Exception {
		View root = open(new JSONObject());
		QuestionnaireActivity q = (QuestionnaireActivity) Host.front();
		tap(root, "At work", "Which song did we dance to?");
		Bundle saved = new Bundle();
		// The saved Bundle is restored into a fresh activity started with the same intent. The
		// following taps expect the second and third questions, so the new instance must resume on
		// the second page.
		q.onSaveInstanceState(saved);
		View again = Robolectric.buildActivity(QuestionnaireActivity.class, q.getIntent()).setup(saved)
				.windowFocusChanged(true).get().getWindow().getDecorView();
		tap(again, "Moon River", "Our first dance.");
		tap(again, "Vote", "Keep a photo of the day?");
	}

	@Test
	public void votingOnDetailsGoesOnAfterAnotherChoicesDetailsWereClosed() throws Exception {
		// Two questions replace the fixture. Only Moon River carries a choice_result, whose title
		// is "Our photo".
		activity.getDisplayTargets().get("question_local").getTrackable().put("questions", new JSONArray("[{type: MULTIPLECHOICE,"
				+ " description: 'Which song?', more_action_text: Vote, choices: [{text: 'Moon River', more: {image: 'http://media.example/quiz/more.png',"
				+ " description: 'Our first dance.'}, choice_result: {image: 'http://media.example/quiz/result.png', title: 'Our photo'}},"
				+ " {text: Yesterday, more: {image: 'http://media.example/quiz/more.png', description: 'Our last dance.'}}]},"
				+ " {type: MULTIPLECHOICE, description: 'Done?', choices: [{text: Yes}]}]"));
		View root = open(new JSONObject("{\"answer_rule\": \"PASSTHROUGH\", \"limit\": 2}"));
		tap(root, "Moon River", "Our first dance.");
		((QuestionnaireActivity) Host.front()).onBackPressed();	// closes the details
		tap(root, "Yesterday", "Our last dance.");
		tap(root, "Vote", "Done?");
		// Voting from Yesterday's details must not show the choice result of Moon River, whose
		// details were closed first.
		assertNull(find(root, "Our photo"));
	}
}
