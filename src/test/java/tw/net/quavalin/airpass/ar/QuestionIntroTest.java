/*
 * Tests the question intro video target. The intro opens, plays its video, and then leads to the
 * questionnaire of the target it names, whether the video is skipped or played to the end.
 * playIntro shows the target and returns the intro's decor view once the video plays, and
 * questionnaireOfTheTarget waits until that questionnaire shows its first question. Without a
 * question target, showing the intro leaves the camera screen in front.
 */
package tw.net.quavalin.airpass.ar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowView;

import tw.net.quavalin.stubs.Host;
import tw.net.quavalin.stubs.ShadowARViewActivity;
import tw.net.quavalin.stubs.StubServer;

public class QuestionIntroTest extends ARScreenCase {

	@Before
	public void setUp() {
		// Makes Robolectric run real draw traversals for the views in these tests.
		ShadowView.setUseRealDrawTraversals(true);
	}

	private View playIntro() {
		ShadowARViewActivity.show("question_intro");
		View intro = Host.idleUntil(QuestionIntro.class, 3000).getWindow().getDecorView();
		ShadowARViewActivity.hide();
		Host.idle(500);
		assertTrue(Host.player("http://media.example/quiz/intro.mp4").isPlaying());
		return intro;
	}

	private static Activity questionnaireOfTheTarget() throws Exception {
		Activity questionnaire = Host.idleUntil(QuestionnaireActivity.class, 1000);
		until(() -> find(questionnaire.getWindow().getDecorView(), "Where did we meet?") != null);
		return questionnaire;
	}

	@Test
	public void introSkippedOrPlayedToItsEndOpensTheQuestionnaireOfItsTarget() throws Exception {
		find(playIntro(), "\u7565\u904e").performClick();	// Skip
		Activity questionnaire = questionnaireOfTheTarget();
		StubServer.feedback("USER_DID_SKIP_QUESTION_INTRO_VIDEO");
		// Idling past the video's length shows that, after a skip, its end opens nothing new and
		// reports no finish.
		Host.idle(Host.MEDIA_DURATION_MS);
		assertSame(questionnaire, Host.front());
		assertFalse(StubServer.posted(".*/feedbacklogs").toString().contains("USER_DID_FINISH_QUESTION_INTRO_VIDEO"));

		questionnaire.onBackPressed();	// leave it and hold the target up again
		// Leaving asks for confirmation, and the positive button returns to the AR screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> Host.front() == activity);
		playIntro();
		// Played to its end, the intro opens the same questionnaire without a skip.
		Host.idle(Host.MEDIA_DURATION_MS);
		questionnaireOfTheTarget();
		StubServer.feedback("USER_DID_FINISH_QUESTION_INTRO_VIDEO");
	}

	@Test
	public void introWithoutAQuestionTargetLeavesTheCameraScreenRunning() throws Exception {
		// Without question_target, showing the target opens no intro.
		activity.getDisplayTargets().get("question_intro").getTrackable().remove("question_target");
		ShadowARViewActivity.show("question_intro");
		Host.idle(500);
		assertSame(activity, Host.front());
	}
}
