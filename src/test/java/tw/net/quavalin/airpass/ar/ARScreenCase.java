/*
 * Base for Robolectric tests of the AR screen. The stub server is started once per test class.
 * Before each test the host is installed and the AR activity is started, with its explanation
 * hidden unless a subclass asked to keep it. The static helpers walk view trees depth first, so
 * results come in layout order. They also wait on conditions by alternating real sleeps with the
 * app's clock, and send down/up touch pairs to a window.
 */
package tw.net.quavalin.airpass.ar;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.net.quavalin.stubs.Host;
import tw.net.quavalin.stubs.StubServer;

/** What the tests of the AR screen share: the app launched to it, views found, waits and touches. */
@RunWith(RobolectricTestRunner.class)
public abstract class ARScreenCase {

	/**
	 * The AR screen started for the current test; it is replaced before every test.
	 */
	protected ARViewActivity activity;
	/** Set in a subclass's initializer to keep the first-time explanation in front. */
	protected boolean keepExplanation;

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	/**
	 * Runs after construction, so a keepExplanation value set in a subclass's instance initializer
	 * is already in place here.
	 */
	@Before
	public void startARScreen() throws Exception {
		Host.install();
		activity = Host.startARScreen();
		if (!keepExplanation)
			activity.getInfoButton().showExplanation(false);
	}

	/** The views of this class under root in layout order, with this text or hint if one is given; only the shown ones if asked. */
	static <T extends View> List<T> views(View root, Class<T> type, String text, boolean shownOnly) {
		List<T> found = new ArrayList<T>();
		// A text may only be given with a TextView type, since the root is then cast to TextView
		// to read its text and hint; a null text matches every view of the type.
		if (type.isInstance(root) && (!shownOnly || root.isShown()) && (text == null
				|| text.equals(String.valueOf(((TextView) root).getText())) || text.equals(String.valueOf(((TextView) root).getHint()))))
			found.add(type.cast(root));
		// Children are searched after their parent and in child order, which keeps the list in
		// drawing order.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
			found.addAll(views(((ViewGroup) root).getChildAt(i), type, text, shownOnly));
		return found;
	}

	/** The shown views of this class in the activity's window, in layout order. */
	static <T extends View> List<T> views(Activity a, Class<T> type) {
		return views(a.getWindow().getDecorView(), type, null, true);
	}

	/** The topmost shown TextView or Button with this text (or hint) under root, or null. */
	static TextView find(View root, String text) {
		List<TextView> found = views(root, TextView.class, text, true);
		// The last match is drawn last, so it lies on top.
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	/** The last view put on the AR screen with this gravity (its buttons are placed so). */
	View placed(int gravity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		View found = null;
		// Every child of the content view must carry FrameLayout parameters; the loop keeps
		// overwriting, so a later child with the same gravity wins.
		for (int i = 0; i < content.getChildCount(); i++)
			if (((FrameLayout.LayoutParams) content.getChildAt(i).getLayoutParams()).gravity == gravity)
				found = content.getChildAt(i);
		return found;
	}

	/** Runs the app's clock and, in real time, its background threads until the condition holds (300 rounds at most). */
	static void until(BooleanSupplier condition) throws InterruptedException {
		// Each round sleeps 20 ms of real time and advances the app 16 ms, so the wait gives up
		// after about 6 s of sleeping.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			Host.idle(16);
		}
		// Fails the test if the condition never held.
		assertTrue(condition.getAsBoolean());
	}

	/** A finger put on the activity's window at (x, y) and lifted 50 ms later dx further right: a tap when dx is 0. */
	static void touch(Activity a, float x, float y, float dx) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, y, 0));
	}

	/** The same from the middle of the view. */
	static void touch(Activity a, View v, float dx) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// For a view at (100, 200) in the window, 60 wide and 40 high, the finger goes down at
		// (130, 220).
		touch(a, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, dx);
	}
}
