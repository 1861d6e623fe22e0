// Stand-in for the jPCT-AE 3D engine (a renderer): only the members this app calls; drawing does nothing.
package com.threed.jpct;

/** The camera's pose; nothing is drawn, so it is not kept. */
public class Matrix {
    public void setDump(float[] dump) {
    }

    public void rotateZ(float angle) {
    }
}
