// Stand-in for the QCAR (Vuforia) AR device SDK: only the members this app calls; no camera, no tracking.
package com.qualcomm.QCAR;

import android.app.Activity;

/** init() reports progress 25, 50, 75, 100 (then stays 100); the other calls do nothing. */
public final class QCAR {
    public static final int GL_11 = 1;
    public static final int GL_20 = 2;

    private static int progress;

    private QCAR() {
    }

    public static void setInitParameters(Activity activity, int flags) {
    }

    public static synchronized int init() {
        // Never fails here, unlike the SDK, whose init() returns a negative code on error.
        progress = Math.min(progress + 25, 100);
        return progress;
    }

    public static synchronized boolean isInitialized() {
        return progress == 100;
    }

    public static synchronized void deinit() {
        progress = 0;
    }

    public static boolean requiresAlpha() {
        return false;
    }

    public static void onResume() {
    }

    public static void onPause() {
    }

    public static void onSurfaceCreated() {
    }

    public static void onSurfaceChanged(int width, int height) {
    }
}
