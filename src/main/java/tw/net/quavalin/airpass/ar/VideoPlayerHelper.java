/*
 * Wraps a MediaPlayer for one AR video target, so the renderer can poll a simple status and the UI
 * can start, pause or hand off playback. load creates the player on a Surface built from the
 * shared SurfaceTexture and prepares it asynchronously, and onPrepared then applies any pending
 * play request. play either drives that player or launches FullscreenPlayback at the current
 * position. Code that needs both locks takes this object first, then surfaceTextureLock.
 * setupSurfaceTexture must have run before an on-texture load, and setActivity before full screen
 * play; deinit releases everything.
 */
package tw.net.quavalin.airpass.ar;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Surface;

/**
 * Plays one movie for one video target. On texture, a MediaPlayer draws into a SurfaceTexture
 * bound to the target's GL texture, and the renderer pulls each new frame with updateVideoData.
 * Full screen, the movie is handed to the FullscreenPlayback activity.
 *
 * The status follows the MediaPlayer: NOT_READY while nothing is loaded or the movie is still
 * preparing, READY once prepared, then PLAYING, PAUSED, STOPPED, REACHED_END at the end of the
 * movie, and ERROR after a failure. The renderer (GL thread) and the UI thread both call in, and
 * the MediaPlayer callbacks arrive on the main thread, so the player state is guarded by this
 * object's lock and the surface texture by its own lock.
 */
@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class VideoPlayerHelper implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Player states. The numeric value is what the native renderer receives through
	 * DisplayTarget.setVideoStatus.
	 */
	public enum MEDIA_STATE {
		/**
		 * The values are explicit, so the order of declaration does not matter, but each value
		 * must stay as the native renderer expects it.
		 */
		REACHED_END(0),
		PAUSED(1),
		STOPPED(2),
		PLAYING(3),
		READY(4),
		NOT_READY(5),
		ERROR(6);

		private final int type;

		MEDIA_STATE(int type) {
			this.type = type;
		}

		public int getNumericType() {
			return type;
		}
	}

	/**
	 * Where a loaded movie can be played.
	 */
	public enum MEDIA_TYPE {
		/**
		 * ON_TEXTURE_FULLSCREEN allows both ways of playing. UNKNOWN means nothing is loaded, and
		 * load rejects it as a requested type.
		 */
		ON_TEXTURE,
		FULLSCREEN,
		ON_TEXTURE_FULLSCREEN,
		UNKNOWN
	}

	/** Set when loading or playing failed; cleared by the next load and by unload. */
	public boolean isErrorState = false;

	private MediaPlayer mediaPlayer = null;
	private Surface surface = null;
	private MEDIA_TYPE videoType = MEDIA_TYPE.UNKNOWN;
	private MEDIA_STATE currentState = MEDIA_STATE.NOT_READY;
	private String movieName = null;
	private boolean shouldPlayImmediately = false;
	/**
	 * Start position kept for a player that is still preparing; -1 means none, and onPrepared
	 * resets it to -1 after use.
	 */
	private int seekPosition = -1;

	/**
	 * Needed only for full screen play, which launches FullscreenPlayback from this activity; it
	 * is null after deinit.
	 */
	private Activity parentActivity = null;

	private final Object surfaceTextureLock = new Object();
	private SurfaceTexture surfaceTexture = null;

	public boolean init() {
		// Only resets status and type; no player is created here, since load does that.
		synchronized (this) {
			currentState = MEDIA_STATE.NOT_READY;
			videoType = MEDIA_TYPE.UNKNOWN;
			isErrorState = false;
		}
		return true;
	}

	/**
	 * Unloads the movie, releases the surface texture and forgets the activity.
	 */
	public boolean deinit() {
		// unload runs first, so the player stops drawing into the surface texture before the
		// texture is released.
		unload();

		synchronized (surfaceTextureLock) {
			if (surfaceTexture != null) {
				surfaceTexture.release();
				surfaceTexture = null;
			}
		}

		synchronized (this) {
			parentActivity = null;
		}
		return true;
	}

	public synchronized void setActivity(Activity activity) {
		parentActivity = activity;
	}

	/**
	 * Makes a SurfaceTexture on the given GL texture name, for playback on texture. Must run on
	 * the GL thread. Returns false when no SurfaceTexture can be made there, in which case only
	 * full screen playback is possible.
	 */
	public boolean setupSurfaceTexture(int textureId) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// MediaPlayer.setSurface and Surface(SurfaceTexture) arrived in API 14.
			return false;
		}

		SurfaceTexture newTexture;
		try {
			newTexture = new SurfaceTexture(textureId);
		} catch (Exception e) {
			ARLog.e("VideoPlayerHelper: no SurfaceTexture on texture " + textureId + ": " + e.getMessage());
			// On failure, any existing surface texture stays in place untouched.
			return false;
		}

		// Both locks are held so that load cannot pick up the old texture while it is being
		// released and replaced.
		synchronized (this) {
			synchronized (surfaceTextureLock) {
				if (surfaceTexture != null) {
					surfaceTexture.release();
				}
				surfaceTexture = newTexture;
			}

			// A movie already playing on texture moves over to the new surface.
			if (mediaPlayer != null) {
				// The new Surface is attached before the old one is released, so the player never
				// holds a released surface.
				Surface oldSurface = surface;
				surface = new Surface(newTexture);
				try {
					mediaPlayer.setSurface(surface);
				} catch (IllegalStateException e) {
					ARLog.e("VideoPlayerHelper: could not switch the video surface: " + e.getMessage());
				}
				if (oldSurface != null) {
					oldSurface.release();
				}
			}
		}
		return true;
	}

	/**
	 * Loads a movie (a file path or a URL). For on-texture types the MediaPlayer prepares in the
	 * background and the status becomes READY when it is done; with playImmediately it then starts
	 * at seekPosition (a negative seekPosition starts from the beginning). A FULLSCREEN-only movie
	 * needs no preparing and is READY at once. Anything loaded before is unloaded first.
	 */
	public synchronized boolean load(String url, MEDIA_TYPE requestedType, boolean playImmediately,
			int seekPosition) {
		// unload releases any previous player and clears the fields, so the new values are
		// assigned only after it.
		unload();

		movieName = url;
		shouldPlayImmediately = playImmediately;
		this.seekPosition = seekPosition;
		isErrorState = false;

		boolean onTexture = (requestedType == MEDIA_TYPE.ON_TEXTURE
				|| requestedType == MEDIA_TYPE.ON_TEXTURE_FULLSCREEN);

		if (onTexture) {
			SurfaceTexture texture;
			// Only the reference is read under the texture lock; the Surface below is built from
			// that copy.
			synchronized (surfaceTextureLock) {
				texture = surfaceTexture;
			}

			if (texture == null) {
				ARLog.e("VideoPlayerHelper: no surface texture for on-texture playback of " + url);
				// The status becomes ERROR while videoType stays UNKNOWN from unload, so neither
				// play path accepts this movie.
				currentState = MEDIA_STATE.ERROR;
				isErrorState = true;
				return false;
			}

			try {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnErrorListener(this);
				// The listeners and the data source are set before prepareAsync; the callbacks
				// compare the player they receive with mediaPlayer and ignore any other.
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setDataSource(url);
				surface = new Surface(texture);
				mediaPlayer.setSurface(surface);
				videoType = requestedType;
				// The status stays NOT_READY until onPrepared; a play call in this state only
				// stores its request.
				currentState = MEDIA_STATE.NOT_READY;
				mediaPlayer.prepareAsync();
			} catch (Exception e) {
				ARLog.e("VideoPlayerHelper: could not load " + url + ": " + e.getMessage());
				// The half-built player and its Surface are released, so nothing stays attached to
				// the surface texture.
				releasePlayer();
				videoType = MEDIA_TYPE.UNKNOWN;
				currentState = MEDIA_STATE.ERROR;
				isErrorState = true;
				return false;
			}
		} else if (requestedType == MEDIA_TYPE.FULLSCREEN) {
			// Full screen needs no MediaPlayer here, because FullscreenPlayback opens the movie
			// itself from movieName.
			videoType = MEDIA_TYPE.FULLSCREEN;
			currentState = MEDIA_STATE.READY;

			if (shouldPlayImmediately) {
				// play is synchronized on this object too, and the lock is reentrant. Example:
				// load(url, FULLSCREEN, true, 3000) launches FullscreenPlayback at 3000 ms.
				play(true, seekPosition);
			}
		} else {
			ARLog.e("VideoPlayerHelper: cannot load " + url + " as " + requestedType);
			currentState = MEDIA_STATE.ERROR;
			isErrorState = true;
			return false;
		}

		return true;
	}

	/**
	 * Stops and releases the player. The status goes back to NOT_READY.
	 */
	public synchronized boolean unload() {
		releasePlayer();

		videoType = MEDIA_TYPE.UNKNOWN;
		currentState = MEDIA_STATE.NOT_READY;
		movieName = null;
		shouldPlayImmediately = false;
		seekPosition = -1;
		isErrorState = false;
		return true;
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			// release() is allowed in every state, including while preparing, and ends playback.
			mediaPlayer.release();
			mediaPlayer = null;
		}

		// The Surface is released after the player that drew into it.
		if (surface != null) {
			surface.release();
			surface = null;
		}
	}

	/** True while a movie is loaded that can be shown on the target's texture. */
	public synchronized boolean isPlayableOnTexture() {
		return videoType == MEDIA_TYPE.ON_TEXTURE || videoType == MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;
	}

	/** True while a movie is loaded that can be shown full screen. */
	public synchronized boolean isPlayableFullscreen() {
		return videoType == MEDIA_TYPE.FULLSCREEN || videoType == MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;
	}

	public synchronized MEDIA_STATE getStatus() {
		return currentState;
	}

	/**
	 * Holds for READY, PLAYING, PAUSED, STOPPED and REACHED_END. It reads player state, so it is
	 * only called from methods that hold this object's lock.
	 */
	private boolean isPrepared() {
		return mediaPlayer != null
				&& currentState != MEDIA_STATE.NOT_READY
				&& currentState != MEDIA_STATE.ERROR;
	}

	/**
	 * Plays the loaded movie. seekPosition is in milliseconds; a negative value keeps the current
	 * position. Full screen starts the FullscreenPlayback activity (pausing the on-texture
	 * playback); on texture starts the MediaPlayer, or, while it is still preparing, has it start
	 * as soon as it is ready.
	 */
	public synchronized boolean play(boolean fullScreen, int seekPosition) {
		if (fullScreen) {
			if (!isPlayableFullscreen() || parentActivity == null) {
				return false;
			}

			int position;
			// An explicit seekPosition wins; next comes the live player position, then a start
			// position still pending from load, then 0. Example: a movie loaded at 4000 ms and not
			// yet prepared opens full screen at 4000.
			if (seekPosition >= 0) {
				position = seekPosition;
			} else if (isPrepared()) {
				position = mediaPlayer.getCurrentPosition();
			} else {
				position = (this.seekPosition > 0) ? this.seekPosition : 0;
			}

			// The on-texture copy is paused so the movie does not keep playing behind the full
			// screen one.
			if (currentState == MEDIA_STATE.PLAYING) {
				pause();
			}

			final Activity activity = parentActivity;
			final Intent intent = new Intent(activity, FullscreenPlayback.class);
			intent.putExtra("movieName", movieName);
			intent.putExtra("currentSeekPosition", position);
			intent.putExtra("shouldPlayImmediately", true);

			// play may be called off the UI thread, so the launch is posted there; the result
			// comes back to that activity under FULLSCREEN_VIDEO_PLAYBACK_REQUEST_CODE.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.startActivityForResult(intent,
							ARViewActivity.FULLSCREEN_VIDEO_PLAYBACK_REQUEST_CODE);
				}
			});
			return true;
		}

		if (!isPlayableOnTexture() || mediaPlayer == null) {
			return false;
		}

		if (currentState == MEDIA_STATE.NOT_READY) {
			// Still preparing: onPrepared starts it.
			shouldPlayImmediately = true;
			// A negative value kept here leaves onPrepared's play at the start position, which is
			// the beginning of the movie.
			this.seekPosition = seekPosition;
			return true;
		}

		if (currentState == MEDIA_STATE.ERROR) {
			return false;
		}

		try {
			// A negative seekPosition keeps the position; from REACHED_END with no seek,
			// MediaPlayer starts again from the beginning.
			if (seekPosition >= 0) {
				mediaPlayer.seekTo(seekPosition);
			}
			mediaPlayer.start();
			currentState = MEDIA_STATE.PLAYING;
		} catch (IllegalStateException e) {
			ARLog.e("VideoPlayerHelper: could not play " + movieName + ": " + e.getMessage());
			// After this, play refuses the movie, and a new load is needed to play again.
			currentState = MEDIA_STATE.ERROR;
			isErrorState = true;
			return false;
		}
		return true;
	}

	/**
	 * Pauses playback on texture. Does nothing unless the movie is playing.
	 */
	public synchronized boolean pause() {
		// Only PLAYING can be paused; from any other state this returns false without touching the
		// player.
		if (!isPlayableOnTexture() || mediaPlayer == null || currentState != MEDIA_STATE.PLAYING) {
			return false;
		}

		try {
			mediaPlayer.pause();
			currentState = MEDIA_STATE.PAUSED;
		} catch (IllegalStateException e) {
			ARLog.e("VideoPlayerHelper: could not pause " + movieName + ": " + e.getMessage());
			// The status stays PLAYING when the pause fails.
			return false;
		}
		return true;
	}

	/** Playback position in milliseconds, or -1 when no prepared movie is on texture. */
	public synchronized int getCurrentPosition() {
		if (!isPlayableOnTexture() || !isPrepared()) {
			return -1;
		}
		return mediaPlayer.getCurrentPosition();
	}

	/** Width of the movie in pixels, or -1 while it is not known. */
	public synchronized int getVideoWidth() {
		if (!isPlayableOnTexture() || !isPrepared()) {
			return -1;
		}
		return mediaPlayer.getVideoWidth();
	}

	/** Height of the movie in pixels, or -1 while it is not known. */
	public synchronized int getVideoHeight() {
		if (!isPlayableOnTexture() || !isPrepared()) {
			return -1;
		}
		return mediaPlayer.getVideoHeight();
	}

	/**
	 * Latches the newest video frame into the GL texture. Must run on the GL thread.
	 */
	public void updateVideoData() {
		synchronized (surfaceTextureLock) {
			// Before setupSurfaceTexture or after deinit there is no texture, and nothing is
			// updated.
			if (surfaceTexture != null) {
				surfaceTexture.updateTexImage();
			}
		}
	}

	/**
	 * Fills mtx (16 floats) with the texture coordinate transform of the latest frame.
	 */
	public void getSurfaceTextureTransformMatrix(float[] mtx) {
		synchronized (surfaceTextureLock) {
			// mtx is left untouched when there is no surface texture; it must hold at least 16
			// floats.
			if (surfaceTexture != null) {
				surfaceTexture.getTransformMatrix(mtx);
			}
		}
	}

	/*
	 * MediaPlayer callbacks (main thread)
	 */
	@Override
	public synchronized void onPrepared(MediaPlayer mp) {
		// The check is against the current player because a released player's callback can still
		// arrive after unload or a new load.
		if (mp != mediaPlayer) {
			// a player that was unloaded meanwhile
			return;
		}

		ARLog.d("VideoPlayerHelper: " + movieName + " is prepared");
		currentState = MEDIA_STATE.READY;

		// Applies a play request made while preparing, or the playImmediately flag from load, at
		// the position stored then. seekPosition is cleared afterwards so that a later play does
		// not jump back to it.
		if (shouldPlayImmediately) {
			play(false, seekPosition);
		}
		seekPosition = -1;
	}

	@Override
	public synchronized void onCompletion(MediaPlayer mp) {
		// Ignored after an error, so REACHED_END does not overwrite the ERROR status.
		if (mp != mediaPlayer || currentState == MEDIA_STATE.ERROR) {
			return;
		}
		currentState = MEDIA_STATE.REACHED_END;
	}

	@Override
	public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
		// Errors from a player that has been replaced are swallowed without touching the current
		// status.
		if (mp != mediaPlayer) {
			return true;
		}

		ARLog.e("VideoPlayerHelper: error " + what + " (" + extra + ") while playing " + movieName);
		currentState = MEDIA_STATE.ERROR;
		isErrorState = true;
		// Handled here, so the MediaPlayer does not also report completion.
		return true;
	}
}
