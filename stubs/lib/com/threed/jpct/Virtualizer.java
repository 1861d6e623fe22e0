// Stand-in for the jPCT-AE 3D engine (a renderer): only the members this app calls; drawing does nothing.
package com.threed.jpct;

import android.content.Context;

/** Stores nothing; it only marks an object as having a virtualizer. */
public class Virtualizer {

    public Virtualizer(int size) {
    }

    public void setContext(Context context) {
    }
}
