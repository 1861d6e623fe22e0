/*
 * Configures a GLSurfaceView's surface format, GL ES client version and EGL config from the QCAR
 * init flags, so that the renderer's context matches the flags QCAR was initialised with.
 */
package tw.net.quavalin.airpass.ar;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

import com.qualcomm.QCAR.QCAR;

/**
 * The OpenGL ES view the AR scene is drawn in.
 */
public class AiRpassGLView extends GLSurfaceView {

	public AiRpassGLView(Context context) {
		super(context);
	}

	/**
	 * Sets up the GL context before a renderer is attached. flags are the QCAR init flags:
	 * QCAR.GL_20 asks for an OpenGL ES 2.0 context, otherwise 1.x is used. A translucent view
	 * gets a translucent surface and an 8888 config so the camera image behind can show through;
	 * an opaque one uses 565. depth and stencil are the sizes asked of the EGL config; a config
	 * chooser set later replaces this default one.
	 */
	public void init(int flags, boolean translucent, int depth, int stencil) {
		ARLog.d("Using OpenGL ES " + (((flags & QCAR.GL_20) != 0) ? "2.0" : "1.x"));
		ARLog.d("Using " + (translucent ? "translucent" : "opaque") + " GLView, depth buffer size: "
				+ depth + ", stencil size: " + stencil);

		// The holder format, client version and config chooser all take effect when the surface is
		// first created, so init has to run before setRenderer.
		if (translucent) {
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
		} else {
			getHolder().setFormat(PixelFormat.OPAQUE);
		}

		if ((flags & QCAR.GL_20) != 0) {
			setEGLContextClientVersion(2);
		} else {
			setEGLContextClientVersion(1);
		}

		if (translucent) {
			// The eight alpha bits give the translucent surface per-pixel transparency; the opaque
			// 565 config has none.
			setEGLConfigChooser(8, 8, 8, 8, depth, stencil);
		} else {
			setEGLConfigChooser(5, 6, 5, 0, depth, stencil);
		}
	}
}
