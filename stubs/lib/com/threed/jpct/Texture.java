// Stand-in for the jPCT-AE 3D engine (a renderer): only the members this app calls; drawing does nothing.
package com.threed.jpct;

import android.graphics.Bitmap;

/** Uploads nothing; the bitmap (may be null) is not kept. */
public class Texture {

    public Texture(Bitmap bitmap) {
    }
}
