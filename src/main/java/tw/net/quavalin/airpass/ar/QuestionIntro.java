package tw.net.quavalin.airpass.ar;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.io.File;

/**
 * Plays the intro movie of a questionnaire, then opens the questionnaire. Extras in:
 * "movieName" (a URL, an absolute path, or a path under "materialBase"), "materialBase",
 * "questionTrackable" (the questionnaire module as JSON text), and optionally
 * "currentSeekPosition" and "shouldPlayImmediately". The end of the movie and the Skip button
 * both lead to the questionnaire, each with its own feedback tag.
 */
public class QuestionIntro extends BaseActivity {

	private VideoView videoView;
	private String materialBase;
	private String questionTrackable;
	private String movieName;

	private int seekPosition = 0;
	private boolean wasPlaying = false;
	private boolean paused = false;

	// Set once the questionnaire has been opened, so the end of the movie and a Skip tap arriving
	// together open it only once.
	private boolean questionnaireStarted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Intent intent = getIntent();
		materialBase = intent.getStringExtra("materialBase");
		questionTrackable = intent.getStringExtra("questionTrackable");
		movieName = resolveMoviePath(intent.getStringExtra("movieName"));
		seekPosition = intent.getIntExtra("currentSeekPosition", 0);
		boolean playImmediately = intent.getBooleanExtra("shouldPlayImmediately", true);

		if (savedInstanceState != null) {
			seekPosition = savedInstanceState.getInt("currentSeekPosition", seekPosition);
			playImmediately = savedInstanceState.getBoolean("playing", playImmediately);
		}

		FrameLayout layout = new FrameLayout(this);
		layout.setBackgroundColor(Color.BLACK);
		layout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		videoView = new VideoView(this);
		videoView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, Gravity.CENTER));
		layout.addView(videoView);

		Button skipButton = new Button(this);
		skipButton.setText("\u7565\u904e");	// "Skip"
		FrameLayout.LayoutParams skipParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
		skipParams.setMargins(0, 20, 20, 0);
		skipButton.setLayoutParams(skipParams);
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ARLog.d("QuestionIntro: intro skipped");
				startQuestionnaire(AiRpassFeedback.USER_DID_SKIP_QUESTION_INTRO_VIDEO);
			}
		});
		layout.addView(skipButton);

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				ARLog.d("QuestionIntro: intro finished");
				startQuestionnaire(AiRpassFeedback.USER_DID_FINISH_QUESTION_INTRO_VIDEO);
			}
		});

		// Handled here so that no error dialog appears (its OK button would count as the end of
		// the movie); the Skip button stays available.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				ARLog.e("QuestionIntro: error " + what + " (" + extra + ") while playing " + movieName);
				return true;
			}
		});

		setContentView(layout);

		ARLog.d("QuestionIntro: playing " + movieName);
		if (movieName != null) {
			videoView.setVideoPath(movieName);
		}
		if (seekPosition > 0) {
			videoView.seekTo(seekPosition);
		}
		if (playImmediately) {
			videoView.start();
		}
	}

	/**
	 * URLs and absolute paths are used as they are; anything else is a path under materialBase.
	 */
	private String resolveMoviePath(String name) {
		if (name == null) {
			return null;
		}
		if (name.startsWith("http") || name.startsWith(File.separator)) {
			return name;
		}
		return new File(materialBase, name).getAbsolutePath();
	}

	private void startQuestionnaire(String feedbackTag) {
		if (questionnaireStarted) {
			return;
		}
		questionnaireStarted = true;

		AiRpassFeedback.feedbackWithCurrentTarget(feedbackTag);

		videoView.stopPlayback();

		Intent intent = new Intent();
		intent.setClass(QuestionIntro.this, QuestionnaireActivity.class);
		intent.putExtra("module", questionTrackable);
		intent.putExtra("materialBase", materialBase);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (!questionnaireStarted) {
			int position = videoView.getCurrentPosition();
			if (position > 0) {
				seekPosition = position;
			}
			wasPlaying = videoView.isPlaying();
			paused = true;
			videoView.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (paused) {
			paused = false;
			videoView.seekTo(seekPosition);
			if (wasPlaying) {
				videoView.start();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (paused) {
			outState.putInt("currentSeekPosition", seekPosition);
			outState.putBoolean("playing", wasPlaying);
		} else {
			int position = videoView.getCurrentPosition();
			outState.putInt("currentSeekPosition", (position > 0) ? position : seekPosition);
			outState.putBoolean("playing", videoView.isPlaying());
		}
	}
}
