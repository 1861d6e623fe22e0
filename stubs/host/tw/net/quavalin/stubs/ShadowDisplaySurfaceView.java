/*
 * Stand-in for the device's display surfaces: Robolectric's SurfaceView never gets a surface, so
 * its holder's callbacks never run. As the window system does, this creates the surface once the
 * attached view is laid out (surfaceCreated) and reports each new size (surfaceChanged).
 * GLSurfaceViews are left to ShadowDrivingGLSurfaceView, which extends this shadow (Robolectric
 * calls a SurfaceView method through the shadow of SurfaceView).
 */
package tw.net.quavalin.stubs;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {

	@RealObject
	private SurfaceView view;
	private int width, height;

	private final ViewTreeObserver.OnGlobalLayoutListener layout = () -> {
		if (view.getWidth() == 0 || (view.getWidth() == width && view.getHeight() == height))
			return;
		FakeSurfaceHolder holder = getFakeSurfaceHolder();
		if (width == 0)
			for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
				callback.surfaceCreated(holder);
		width = view.getWidth();
		height = view.getHeight();
		// Unlike a device, no callback ever gets surfaceDestroyed, even after the view leaves its
		// window. The surface exists from the first layout with a non-zero width on.
		holder.emitSurfaceChanged(PixelFormat.OPAQUE, width, height);
	};

	@Implementation
	@Override
	protected void onAttachedToWindow() {
		if (!(view instanceof GLSurfaceView))
			view.getViewTreeObserver().addOnGlobalLayoutListener(layout);
	}
}
