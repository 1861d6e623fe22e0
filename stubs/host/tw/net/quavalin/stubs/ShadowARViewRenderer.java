/*
 * Stand-in for the native AR library, part 2: Robolectric shadow of ARViewRenderer's native
 * methods. Detection can be paused and a target locked; renderFrame hands the renderer a fixed
 * pose. Drawing does nothing.
 */
package tw.net.quavalin.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import tw.net.quavalin.airpass.ar.ARViewRenderer;

@Implements(ARViewRenderer.class)
public class ShadowARViewRenderer extends ShadowActivity {

	/** A target 300 units in front of the camera, facing it. */
	private static final float[] POSE = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 300, 1 };

	static boolean detectionPaused;
	static String locked;

	@RealObject
	private ARViewRenderer renderer;

	static void reset() {
		detectionPaused = false;
		locked = null;
	}

	@Implementation
	protected void pauseDetection() {
		detectionPaused = true;
	}

	@Implementation
	protected void resumeDetection() {
		detectionPaused = false;
	}

	@Implementation
	protected void setTargetLocked() {
		locked = ShadowARViewActivity.inView();
	}

	@Implementation
	protected void setTargetUnlocked() {
		locked = null;
	}

	@Implementation
	protected int getDetectedTargetNumber() {
		String name = ShadowARViewActivity.inView();
		return name != null && ShadowDisplayTarget.tracked(name) ? 1 : 0;
	}

	@Implementation
	protected void renderFrame() {
		renderer.updateModelviewMatrix(POSE.clone());
		renderer.setFOV(0.9f);
		renderer.setFOVY(1.2f);
	}
}
