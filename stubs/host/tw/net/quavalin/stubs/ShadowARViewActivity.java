/*
 * Stand-in for the native AR library (libARViewActivity with QCAR and json-c: the device's camera,
 * tracker and GL renderer), part 1: Robolectric shadow of ARViewActivity's native methods. The
 * tracker reads the target names from the dataset XML; show(name) puts one target in the camera's
 * view. Native methods not written here do nothing.
 */
package tw.net.quavalin.stubs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

import tw.net.quavalin.airpass.ar.ARViewActivity;

@Implements(ARViewActivity.class)
public class ShadowARViewActivity extends ShadowActivity {

	/** Target names the tracker loaded from the dataset XML. */
	public static final List<String> trackerTargets = new ArrayList<String>();
	/** The camera's torch. */
	public static boolean torch;
	private static String inView;
	private static JSONObject material;

	@RealObject
	private ARViewActivity activity;

	/** Puts the named target in the camera's view (it must be one the tracker loaded). */
	public static void show(String name) {
		if (!trackerTargets.contains(name))
			throw new IllegalArgumentException("not in the dataset: " + name);
		inView = name;
	}

	/** Takes every target out of the camera's view. */
	public static void hide() {
		inView = null;
	}

	/** The target in view, or null. */
	static String inView() {
		return inView;
	}

	@Resetter
	public static void reset() {
		trackerTargets.clear();
		torch = false;
		inView = null;
		material = null;
		ShadowARViewRenderer.reset();
	}

	@Implementation
	protected int getOpenGlEsVersionNative() {
		return 2;
	}

	@Implementation
	protected int initTracker() {
		return 1;
	}

	@Implementation
	protected int loadTrackerData(String dataFilePath) {
		trackerTargets.clear();
		try {
			String xml = new String(Files.readAllBytes(Paths.get(dataFilePath)), StandardCharsets.UTF_8);
			Matcher m = Pattern.compile("<ImageTarget[^>]*\\bname=\"([^\"]+)\"").matcher(xml);
			while (m.find())
				trackerTargets.add(m.group(1));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return trackerTargets.size();
	}

	@Implementation
	protected boolean initializeDisplayTargets(String materialBase, String materialInfo) {
		try {
			material = new JSONObject(materialInfo);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Implementation
	protected boolean activateFlash(boolean flash) {
		torch = flash;
		return true;
	}

	@Implementation
	protected boolean isTapOnScreenInsideTarget(String targetName, float touchX, float touchY) {
		return ShadowDisplayTarget.tracked(targetName);
	}

	/** The screen is split into equal bands from the top, one per button of the target. */
	@Implementation
	protected int handleButtonTargetTouches(String targetName, float touchX, float touchY) {
		if (!ShadowDisplayTarget.tracked(targetName) || material == null)
			return -1;
		JSONArray buttons = material.optJSONObject("trackables").optJSONObject(targetName).optJSONArray("buttons");
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		if (buttons == null || buttons.length() == 0 || touchY < 0 || touchY >= height)
			return -1;
		return (int) (touchY * buttons.length() / height);
	}
}
