/*
 * Stand-in for the native AR library, part 3: Robolectric shadow of DisplayTarget's native
 * methods. A target is tracked while it is in view, detection is not paused and no other target
 * is locked.
 */
package tw.net.quavalin.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import tw.net.quavalin.airpass.ar.DisplayTarget;

@Implements(DisplayTarget.class)
public class ShadowDisplayTarget {

	static boolean tracked(String name) {
		return name != null && name.equals(ShadowARViewActivity.inView()) && !ShadowARViewRenderer.detectionPaused
				&& (ShadowARViewRenderer.locked == null || ShadowARViewRenderer.locked.equals(name));
	}

	@Implementation
	protected boolean isTracking(String target_name) {
		return tracked(target_name);
	}

	@Implementation
	protected int getVideoTexture(String target_name) {
		return 1;
	}
}
