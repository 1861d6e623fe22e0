/*
 * Extends FullscreenPlayback in three ways: it rewrites the launch intent before the parent's
 * onCreate reads it, lays a Skip button over the movie, and replaces the end-of-movie step. Both
 * the end of the movie and Skip go through startQuestionnaire. That method sends feedback, opens
 * QuestionnaireActivity with the module and material base, and finishes this activity.
 */
package tw.net.quavalin.airpass.ar;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.File;

/**
 * Plays the intro movie of a questionnaire full screen, then opens the questionnaire. Extras in,
 * besides FullscreenPlayback's: "materialBase" (a "movieName" that is neither a URL nor an
 * absolute path lies under it) and "questionTrackable" (the questionnaire module as JSON text).
 * The end of the movie and the Skip button both lead to the questionnaire, each with its own
 * feedback tag.
 */
public class QuestionIntro extends FullscreenPlayback {

	// Set once the questionnaire has been opened, so the end of the movie and a Skip tap arriving
	// together open it only once.
	private boolean questionnaireStarted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These extras must be settled before super.onCreate, which reads movieName and
		// shouldPlayImmediately from this same intent.
		Intent intent = getIntent();
		String movieName = intent.getStringExtra("movieName");
		// Example: movieName "intro.mp4" with materialBase "/base" becomes "/base/intro.mp4";
		// names starting with "http" or with the separator pass through unchanged.
		if (movieName != null && !movieName.startsWith("http") && !movieName.startsWith(File.separator)) {
			intent.putExtra("movieName", new File(intent.getStringExtra("materialBase"), movieName).getAbsolutePath());
		}
		// The intro plays at once unless the caller set the flag explicitly, false included.
		if (!intent.hasExtra("shouldPlayImmediately")) {
			intent.putExtra("shouldPlayImmediately", true);
		}
		super.onCreate(savedInstanceState);

		Button skipButton = new Button(this);
		skipButton.setText("\u7565\u904e");	// "Skip"
		FrameLayout.LayoutParams skipParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
		// setMargins takes pixels, so the gap from the top right corner does not scale with screen
		// density.
		skipParams.setMargins(0, 20, 20, 0);
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ARLog.d("QuestionIntro: intro skipped");
				startQuestionnaire(AiRpassFeedback.USER_DID_SKIP_QUESTION_INTRO_VIDEO);
			}
		});
		// addContentView adds the button on top of the parent's full screen layout, so it stays
		// tappable over the movie.
		addContentView(skipButton, skipParams);
	}

	@Override
	protected void onMovieEnd() {
		ARLog.d("QuestionIntro: intro finished");
		startQuestionnaire(AiRpassFeedback.USER_DID_FINISH_QUESTION_INTRO_VIDEO);
	}

	private void startQuestionnaire(String feedbackTag) {
		if (questionnaireStarted) {
			return;
		}
		questionnaireStarted = true;

		AiRpassFeedback.feedbackWithCurrentTarget(feedbackTag);

		Intent intent = new Intent();
		intent.setClass(QuestionIntro.this, QuestionnaireActivity.class);
		intent.putExtra("module", getIntent().getStringExtra("questionTrackable"));
		intent.putExtra("materialBase", getIntent().getStringExtra("materialBase"));
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		// finish goes through FullscreenPlayback.finish, which still sets the playback result
		// before closing.
		finish();
	}
}
