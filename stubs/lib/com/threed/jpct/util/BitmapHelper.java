// Stand-in for the jPCT-AE 3D engine (a renderer): only the members this app calls; drawing does nothing.
package com.threed.jpct.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public final class BitmapHelper {
    private BitmapHelper() {
    }

    /** Decodes the stream with BitmapFactory; returns null if it cannot be decoded. */
    public static Bitmap loadImage(InputStream stream) {
        return BitmapFactory.decodeStream(stream);
    }
}
