/*
 * The start (README): runs the app under Robolectric, its host here. Starts the stub server,
 * launches the manifest's launcher activity, idles until the AR screen runs, puts the target named
 * by -Dairpass.target in the camera's view, then prints the activity in front and what its screen
 * holds, and saves that window as target/screen.png.
 */
package tw.net.quavalin.stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowView;

import tw.net.quavalin.airpass.ar.ARViewActivity;

@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	@Test
	public void run() throws Exception {
		Host.install();
		ShadowView.setUseRealDrawTraversals(true);	// views are drawn and their animations run, as on a device
		ARViewActivity activity = Host.startARScreen();
		String target = System.getProperty("airpass.target", "");
		if (!target.isEmpty()) {
			// The user taps the explanation away, then holds the target in front of the camera.
			View screen = activity.getWindow().getDecorView();
			long now = SystemClock.uptimeMillis();
			// The taps go straight to the activity's decor view, not through the window system's
			// input dispatch, so a dialog or another window above the activity never receives
			// them.
			screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, screen.getWidth() / 2, screen.getHeight() / 2, 0));
			screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, screen.getWidth() / 2, screen.getHeight() / 2, 0));
			Host.idle(500);
			ShadowARViewActivity.show(target);
			Host.idle(3000);
		}
		Activity front = Host.front();
		System.out.println("Activity in front: " + front.getClass().getName());
		View root = front.getWindow().getDecorView();
		print(root, "  ");
		for (Intent intent : Host.outside)
			System.out.println("Started outside the app: " + intent);
		for (StubServer.Received r : StubServer.received)
			System.out.println("Server received: " + r.method + " " + r.path + (r.body.isEmpty() ? "" : " " + r.body));
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// The first drawing starts the views' animations; the second shows where they end.
		root.draw(new Canvas(screen));
		Host.idle(1000);
		root.draw(new Canvas(screen));
		File png = new File(System.getProperty("build.dir", "target"), "screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved as " + png);
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight() + text);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
