/*
 * Static logging helpers writing to one Android log tag; info, warning and error always log, while
 * debug output is written only when DEBUG_LOGGING is true.
 */
package tw.net.quavalin.airpass.ar;

import android.util.Log;

public class ARLog {

    protected static boolean DEBUG_LOGGING = true;

    private static final String ARLogTag = "airpass-ar";

    public static final void i(String s) {
        Log.i(ARLogTag, s);
    }

    public static final void w(String s) {
        Log.w(ARLogTag, s);
    }

    public static final void d(String s) {
        if (DEBUG_LOGGING) {
            Log.d(ARLogTag, s);
        }
    }

    public static final void e(String s) {
        Log.e(ARLogTag, s);
    }
}
