// Stand-in for the jPCT-AE 3D engine (a renderer): only the members this app calls; drawing does nothing.
package com.threed.jpct;

/** A 3D vector with public components. */
public class SimpleVector {
    public float x;
    public float y;
    public float z;

    public SimpleVector() {
    }

    public SimpleVector(double x, double y, double z) {
        this.x = (float) x;
        this.y = (float) y;
        this.z = (float) z;
    }

    public void set(SimpleVector other) {
        x = other.x;
        y = other.y;
        z = other.z;
    }
}
