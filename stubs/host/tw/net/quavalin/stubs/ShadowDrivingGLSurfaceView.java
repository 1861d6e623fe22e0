/*
 * Stand-in for the device's GL thread: Robolectric never calls a GLSurfaceView's renderer. This
 * shadow drives it on the main looper (about 60 frames a second of Robolectric's clock) from
 * setRenderer on, while the view is attached to a window and not paused, as a GLThread does.
 */
package tw.net.quavalin.stubs;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(GLSurfaceView.class)
public class ShadowDrivingGLSurfaceView extends ShadowDisplaySurfaceView {
	/** A GL10 whose every call does nothing. */
	private static final GL10 NO_OP_GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, (proxy, m, args) -> m.getReturnType() == boolean.class ? false
					: m.getReturnType().isPrimitive() && m.getReturnType() != void.class ? 0 : null);

	@RealObject
	private GLSurfaceView real;
	private GLSurfaceView.Renderer renderer;
	private final Handler main = new Handler(Looper.getMainLooper());
	private boolean paused, surfaceCreated;
	private int lastW = -1, lastH = -1;

	private final Runnable frame = new Runnable() {
		@Override
		public void run() {
			if (paused || renderer == null)
				return;
			if (real.isAttachedToWindow()) {
				if (!surfaceCreated) {
					renderer.onSurfaceCreated(NO_OP_GL, null);
					surfaceCreated = true;
				}
				int w = real.getWidth() > 0 ? real.getWidth() : 320, h = real.getHeight() > 0 ? real.getHeight() : 470;
				if (w != lastW || h != lastH) {
					renderer.onSurfaceChanged(NO_OP_GL, w, h);
					lastW = w;
					lastH = h;
				}
				renderer.onDrawFrame(NO_OP_GL);
			}
			// Unlike GLSurfaceView, frames come every 16 ms whatever the render mode. After a
			// pause, onSurfaceCreated runs again but onSurfaceChanged runs only if the size
			// differs, where Android calls both on the new surface.
			main.postDelayed(this, 16);
		}
	};

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer r) {
		renderer = r;
		main.post(frame);
	}

	@Implementation
	protected void onResume() {
		paused = false;
		main.removeCallbacks(frame);
		main.post(frame);
	}

	@Implementation
	protected void onPause() {
		paused = true;
		surfaceCreated = false;
		main.removeCallbacks(frame);
	}
}
