// Stand-in for the jPCT-AE 3D engine (a renderer): only the members this app calls; drawing does nothing.
package com.threed.jpct;

/** Draws nothing. */
public class FrameBuffer {

    public FrameBuffer(int width, int height) {
    }

    public void display() {
    }

    public void dispose() {
    }
}
