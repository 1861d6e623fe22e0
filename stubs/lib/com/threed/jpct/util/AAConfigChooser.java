// Stand-in for the jPCT-AE 3D engine (a renderer): only the members this app calls; drawing does nothing.
package com.threed.jpct.util;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/** Chooses no configuration (returns null). */
public class AAConfigChooser implements GLSurfaceView.EGLConfigChooser {

    public AAConfigChooser(GLSurfaceView view, boolean withAlpha) {
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        // Returns null here, while jPCT-AE picks an antialiased EGL configuration.
        return null;
    }
}
