/*
 * The host's part (Robolectric stands for the Android device here), shared by RunApp and the tests:
 * starts the stub server, gives Robolectric what it needs from the device (media info for every
 * data source, a back and a front camera, the bound AiRpassService), and moves between the app's
 * activities as the system does: an activity the app starts is created and resumed, the caller
 * paused and stopped; a finished one is destroyed and its caller gets the result and resumes.
 */
package tw.net.quavalin.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import tw.net.quavalin.airpass.ar.ARViewActivity;
import tw.net.quavalin.airpass.ar.AiRpassService;

public class Host {

	/** Every media file plays for this long. */
	public static final int MEDIA_DURATION_MS = 3000;

	/** Media players the app made, oldest first. */
	public static final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	/** Intents the app started for other apps (browser, YouTube, dialer, maps, picker …), oldest first. */
	public static final List<Intent> outside = new ArrayList<Intent>();

	private static class Running {
		final ActivityController<? extends Activity> controller;
		final int requestCode;

		Running(ActivityController<? extends Activity> controller, int requestCode) {
			this.controller = controller;
			this.requestCode = requestCode;
		}
	}

	private static final Deque<Running> stack = new ArrayDeque<Running>();

	/** Call once per test or run, after the Application has started. */
	public static void install() throws Exception {
		StubServer.start();
		outside.clear();
		stack.clear();
		players.clear();
		// Every data source reports a duration of MEDIA_DURATION_MS, whatever its file holds,
		// where a device reads the duration from the media itself.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 10));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		addCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
		addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(app, AiRpassService.class);
		AiRpassService service = Robolectric.buildService(AiRpassService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service.onBind(bind));
	}

	private static void addCamera(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(facing, info);
	}

	/** Starts the manifest's launcher activity, as the launcher does. */
	public static Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
		main.setComponent(new ComponentName(app, info.activityInfo.name));
		start(main, -1);
		return front();
	}

	/** Launches the app and idles until its AR camera screen is up. */
	public static ARViewActivity startARScreen() {
		launch();
		ARViewActivity activity = idleUntil(ARViewActivity.class, 60000);
		// The AR engine starts on background threads; the camera view comes up once it is ready.
		long deadline = System.currentTimeMillis() + 60000;
		while ((activity.getViewRenderer() == null || !activity.getViewRenderer().mIsActive)
				&& System.currentTimeMillis() < deadline) {
			idle(16);
			LockSupport.parkNanos(2000000);
		}
		idle(1000);
		return activity;
	}

	/** The player of this data source the app made last, or null. */
	public static MediaPlayer player(String dataSource) {
		for (int i = players.size() - 1; i >= 0; i--)
			if (DataSource.toDataSource(dataSource).equals(shadowOf(players.get(i)).getDataSource()))
				return players.get(i);
		return null;
	}

	/** The activity in front, or null when the app has none left. */
	public static Activity front() {
		return stack.isEmpty() ? null : stack.peek().controller.get();
	}

	/** Lets the app run for this long on Robolectric's clock, following its activities. */
	public static Activity idle(long millis) {
		// Time moves in whole 16 ms steps, so lengths round up: idle(100) runs 7 steps, or 112 ms,
		// and idle(0) runs none.
		for (long t = 0; t < millis; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			follow();
		}
		return front();
	}

	/**
	 * Idles until an activity of this class is in front, for at most this long of real time (the
	 * app may wait on its servers meanwhile).
	 */
	public static <T extends Activity> T idleUntil(Class<T> activityClass, long millis) {
		long deadline = System.currentTimeMillis() + millis;
		while (!activityClass.isInstance(front()) && System.currentTimeMillis() < deadline) {
			idle(16);
			LockSupport.parkNanos(2000000);
		}
		if (!activityClass.isInstance(front()))
			throw new AssertionError(activityClass.getSimpleName() + " is not in front but " + front());
		return activityClass.cast(front());
	}

	private static void follow() {
		Activity front = front();
		if (front == null)
			return;
		IntentForResult next;
		while ((next = shadowOf(front).getNextStartedActivityForResult()) != null) {
			ComponentName component = next.intent.getComponent();
			// Only an intent that names a component of the app's own package is started. An
			// implicit intent is only recorded in outside, even when one of the app's own
			// activities would match it, where Android would resolve it and start that activity or
			// throw ActivityNotFoundException.
			if (component != null && component.getPackageName().equals(front.getPackageName()))
				start(next.intent, next.requestCode);
			else
				outside.add(next.intent);
		}
		Running top = stack.peek();
		if (top != null && top.controller.get().isFinishing())
			finish(top);
		for (Running r : new ArrayList<Running>(stack))
			if (r != stack.peek() && r.controller.get().isFinishing()) {
				stack.remove(r);
				r.controller.destroy();
			}
	}

	private static void start(Intent intent, int requestCode) {
		Running caller = stack.peek();
		if (caller != null)
			caller.controller.pause();
		Class<? extends Activity> activityClass;
		try {
			activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// Intent flags and launch modes are never read, so every start pushes a new instance,
		// where Android may reuse or clear activities, as with FLAG_ACTIVITY_CLEAR_TOP or
		// singleTop.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
		stack.push(new Running(controller, requestCode));
		controller.setup().windowFocusChanged(true);
		if (caller != null) {
			caller.controller.stop();
			if (caller.controller.get().isFinishing()) {
				stack.remove(caller);
				caller.controller.destroy();
			}
		}
	}

	private static void finish(Running top) {
		stack.pop();
		top.controller.pause();
		Running caller = stack.peek();
		if (caller != null) {
			if (top.requestCode >= 0)
				shadowOf(caller.controller.get()).callOnActivityResult(top.requestCode,
						shadowOf(top.controller.get()).getResultCode(), shadowOf(top.controller.get()).getResultIntent());
			caller.controller.restart().resume().windowFocusChanged(true);
		}
		top.controller.stop().destroy();
	}
}
