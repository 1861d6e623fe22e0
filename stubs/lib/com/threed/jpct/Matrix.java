// Stand-in for the jPCT-AE 3D engine (a renderer): only the members this app calls; drawing does nothing.
package com.threed.jpct;

/** A 4x4 matrix, stored row by row; it starts as the identity. */
public class Matrix {
    private final float[] values = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    /** Copies the first 16 values of dump, row by row. */
    public void setDump(float[] dump) {
        System.arraycopy(dump, 0, values, 0, 16);
    }

    public float[] getDump() {
        return values.clone();
    }

    /** Multiplies this matrix on the right by a rotation of angle radians around the z axis. */
    public void rotateZ(float angle) {
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        for (int row = 0; row < 4; row++) {
            float a = values[row * 4];
            float b = values[row * 4 + 1];
            values[row * 4] = a * cos - b * sin;
            values[row * 4 + 1] = a * sin + b * cos;
        }
    }
}
