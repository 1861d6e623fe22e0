/*
 * Plays looping background music for the AR view and a separate looping track for a detected
 * target, each in its own static MediaPlayer that a new play call replaces and a stop call ends.
 * Both players are prepared asynchronously and started by onPrepared. Binding and destruction
 * drive a suspend cycle: onDestroy schedules a suspend task after SUSPEND_TIMEOUT, and an onBind
 * that arrives before it fires cancels it. If the task already fired, onBind reports the return to
 * the foreground and clears AiRpassManagement.suspended.
 */
package tw.net.quavalin.airpass.ar;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;

import tw.net.quavalin.gaea.feedback.client.FeedbackClient;

/**
 * Bound service holding the music and sound players in static fields. They outlive a single
 * service instance and are released by the stop methods, when replaced or failing to open, or by
 * the delayed task in onDestroy.
 */
public class AiRpassService extends Service implements MediaPlayer.OnPreparedListener {

    private final IBinder airpassBinder = new AiRpassBinder();
    private static MediaPlayer arViewMusicPlayer;
    private static MediaPlayer targetMusicPlayer;

    private static SoundPool targetSoundPlayer;

    /**
     * Delay in milliseconds before a destroyed service counts as suspended; a rebind within these
     * 2000 ms keeps the players and sends neither suspend nor foreground feedback.
     */
    private static final int SUSPEND_TIMEOUT = 2000;

    /**
     * Static so that onBind of a new service instance can cancel a task posted by the onDestroy of
     * an earlier one; it is null before the first onDestroy and after a cancellation.
     */
    private static Handler suspendHandler;

    /**
     * Static flag kept across service instances; this class only stores it for callers of the two
     * accessors.
     */
    private static boolean orientationChanged = false;
    public static boolean isOrientationChanged() { return orientationChanged; }
    public static void setOrientationChanged(boolean changed) { orientationChanged = changed; }

    public class AiRpassBinder extends Binder {
        /**
         * Lets a bound client in this package reach the service instance to call the play and stop
         * methods.
         */
        AiRpassService getService() {
            return AiRpassService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (suspendHandler != null) {
            // Drops the pending suspend task, so the players survive a quick unbind and rebind.
            suspendHandler.removeCallbacksAndMessages(null);
            suspendHandler = null;
        }
        // True only if the delayed task already ran, meaning the rebind came after
        // SUSPEND_TIMEOUT; clearing it sends the foreground event once per suspension.
        if (AiRpassManagement.suspended) {
            FeedbackClient.getSharedFeedbackClient().feedback("APP_ENTER_FOREGROUND");
            AiRpassManagement.suspended = false;
        }
        ARLog.d("AiRpassService onBind invoked!");
        return airpassBinder;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.setLooping(true);
        mp.start();
    }

    public void playARViewMusic(String musicFile) {

        // A previous player, still preparing or playing, is released before being replaced.
        if (arViewMusicPlayer != null) {
            arViewMusicPlayer.release();
        }

        arViewMusicPlayer = new MediaPlayer();
        arViewMusicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        arViewMusicPlayer.setOnPreparedListener(this);

        try {
            arViewMusicPlayer.setDataSource(musicFile);

            ARLog.d("Service background music is starting to prepare");

            // Returns at once; playback begins later in onPrepared.
            arViewMusicPlayer.prepareAsync();
            return;
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        } catch (SecurityException e1) {
            e1.printStackTrace();
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // The file could not be opened: the player is released and no music plays.
        arViewMusicPlayer.release();
        arViewMusicPlayer = null;
    }

    public void stopARViewMusic() {
        if (arViewMusicPlayer != null) {
            arViewMusicPlayer.stop();
            arViewMusicPlayer.release();
            arViewMusicPlayer = null;
        }
    }

    public void playTargetMusic(String musicFile) {

        // A previous player is released before being replaced; one that is still playing is
        // stopped first.
        if (targetMusicPlayer != null) {
            if (targetMusicPlayer.isPlaying()) {
                targetMusicPlayer.stop();
            }
            targetMusicPlayer.release();
            targetMusicPlayer = null;
        }

        targetMusicPlayer = new MediaPlayer();
        targetMusicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        targetMusicPlayer.setOnPreparedListener(this);

        try {
            targetMusicPlayer.setDataSource(musicFile);
            targetMusicPlayer.prepareAsync();
            return;
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        } catch (SecurityException e1) {
            e1.printStackTrace();
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // The file could not be opened: the player is released and no music plays.
        targetMusicPlayer.release();
        targetMusicPlayer = null;
    }

    public void stopTargetMusic() {
        if (targetMusicPlayer != null) {
            targetMusicPlayer.stop();
            targetMusicPlayer.release();
            targetMusicPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        // A fresh Handler is tied to the looper of the calling thread, where the delayed task runs
        // after the service itself has finished destroying.
        suspendHandler = new Handler();
        suspendHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs only if no onBind cancelled it within SUSPEND_TIMEOUT; it marks the app
                // suspended and frees all players, so music keeps playing until this delay ends
                // rather than stopping at once.
                FeedbackClient.getSharedFeedbackClient().feedback("APP_SUSPENDED");
                AiRpassManagement.suspended = true;
                /* release services */
                if (arViewMusicPlayer != null) {
                    arViewMusicPlayer.release();
                    arViewMusicPlayer = null;
                }
                if (targetMusicPlayer != null) {
                    targetMusicPlayer.release();
                    targetMusicPlayer = null;
                }
                if (targetSoundPlayer != null) {
                    targetSoundPlayer.release();
                    targetSoundPlayer = null;
                }
            }
        }, SUSPEND_TIMEOUT);
        super.onDestroy();
        ARLog.d("AiRpassService onDestroy invoked");
    }
}
