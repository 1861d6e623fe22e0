/*
 * Shows one movie full screen in a VideoView and, whenever it closes, hands back the movie name,
 * the position reached and whether it was playing, so the caller can resume from there. onCreate
 * takes the start position and the play flag from the intent, or from a saved instance state,
 * which wins. onPause records the position and play state and sets paused; while paused is set,
 * getPlaybackPosition and isMoviePlaying answer from those records instead of the VideoView, and
 * onResume seeks back and restarts. finish builds the result, so every exit (end, error, back)
 * reports the same way.
 */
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
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * Plays a movie over the whole screen. Extras in: "movieName" (a file path or a URL),
 * "currentSeekPosition" (ms) and "shouldPlayImmediately". A tap toggles play and pause. The
 * activity closes at the end of the movie or on back, and always returns RESULT_OK with
 * "movieName", "currentSeekPosition" (where playback stood) and "playing" (whether it was
 * playing).
 */
public class FullscreenPlayback extends BaseActivity {

	/**
	 * STATE_POSITION has the same name as the intent extra and the result key; STATE_PLAYING has
	 * the same name as the result key.
	 */
	private static final String STATE_POSITION = "currentSeekPosition";
	private static final String STATE_PLAYING = "playing";

	private VideoView videoView;
	private String movieName;

	// Position and play state kept while the activity is in the background.
	private int seekPosition = 0;
	private boolean wasPlaying = false;
	/**
	 * True from onPause until the next onResume; while it is set, getPlaybackPosition and
	 * isMoviePlaying use seekPosition and wasPlaying.
	 */
	private boolean paused = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Intent intent = getIntent();
		movieName = intent.getStringExtra("movieName");
		seekPosition = intent.getIntExtra("currentSeekPosition", 0);
		boolean playImmediately = intent.getBooleanExtra("shouldPlayImmediately", false);

		// When the system recreates the activity, it resumes from its saved position and play
		// state rather than from the launching intent's.
		if (savedInstanceState != null) {
			seekPosition = savedInstanceState.getInt(STATE_POSITION, seekPosition);
			playImmediately = savedInstanceState.getBoolean(STATE_PLAYING, playImmediately);
		}

		FrameLayout layout = new FrameLayout(this);
		layout.setBackgroundColor(Color.BLACK);
		layout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		videoView = new VideoView(this);
		videoView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, Gravity.CENTER));
		layout.addView(videoView);

		// The VideoView does not take touches, so a tap anywhere lands on the layout.
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (videoView.isPlaying()) {
					videoView.pause();
				} else {
					videoView.start();
				}
			}
		});

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				ARLog.d("FullscreenPlayback: " + movieName + " reached its end");
				onMovieEnd();
			}
		});

		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				ARLog.e("FullscreenPlayback: error " + what + " (" + extra + ") while playing " + movieName);
				onMovieEnd();
				return true;
			}
		});

		setContentView(layout);

		ARLog.d("FullscreenPlayback: " + movieName + " from " + seekPosition + " ms");
		if (movieName != null) {
			videoView.setVideoPath(movieName);
		}
		// The VideoView keeps both requests until the movie is prepared.
		if (seekPosition > 0) {
			videoView.seekTo(seekPosition);
		}
		if (playImmediately) {
			videoView.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// This must come before paused is set, because getPlaybackPosition would otherwise return
		// the stale seekPosition instead of reading the VideoView.
		seekPosition = getPlaybackPosition();
		wasPlaying = videoView.isPlaying();
		paused = true;
		videoView.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// paused is false on the first onResume after onCreate, so that call does not seek over
		// the position onCreate already asked for.
		if (paused) {
			paused = false;
			// The VideoView may have let go of its player while in the background; it reopens
			// the movie and applies these once it is prepared again.
			videoView.seekTo(seekPosition);
			if (wasPlaying) {
				videoView.start();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Example: saved 8000 ms into a paused movie, the bundle holds 8000 and false, and
		// onCreate restores both.
		outState.putInt(STATE_POSITION, getPlaybackPosition());
		outState.putBoolean(STATE_PLAYING, isMoviePlaying());
	}

	/**
	 * At the end of the movie, or when it cannot play, the activity closes.
	 */
	protected void onMovieEnd() {
		finish();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Every way out returns the movie and where it stood to the caller.
	 */
	@Override
	public void finish() {
		Intent result = new Intent();
		result.putExtra("movieName", movieName);
		// Example: back pressed 12000 ms into a playing movie returns currentSeekPosition 12000
		// and playing true; once onPause has run, the values kept there are returned instead.
		result.putExtra("currentSeekPosition", getPlaybackPosition());
		result.putExtra("playing", isMoviePlaying());
		setResult(RESULT_OK, result);

		super.finish();
	}

	/**
	 * In the background, the position kept at onPause. The VideoView reports 0 until the movie is
	 * prepared; the requested start position is the right answer then.
	 */
	private int getPlaybackPosition() {
		if (paused) {
			return seekPosition;
		}
		int position = videoView.getCurrentPosition();
		// Example: launched with currentSeekPosition 5000 and closed before the movie is prepared,
		// the view reports 0, so 5000 is returned.
		return (position > 0) ? position : seekPosition;
	}

	/** In the background, whether the movie was playing at onPause. */
	private boolean isMoviePlaying() {
		return paused ? wasPlaying : videoView.isPlaying();
	}
}
