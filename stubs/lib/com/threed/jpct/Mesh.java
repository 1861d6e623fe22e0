// Stand-in for the jPCT-AE 3D engine (a renderer): only the members this app calls; drawing does nothing.
package com.threed.jpct;

/** The vertices of an object, stored as x, y, z triples. */
public class Mesh {
    final float[] vertices;

    Mesh(float[] vertices) {
        this.vertices = vertices;
    }

    /** Returns {minX, maxX, minY, maxY, minZ, maxZ}; all zero for a mesh without vertices. */
    public float[] getBoundingBox() {
        if (vertices.length == 0) {
            return new float[6];
        }
        float[] box = {Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE,
                Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int i = 0; i < vertices.length; i++) {
            int axis = i % 3;
            box[axis * 2] = Math.min(box[axis * 2], vertices[i]);
            box[axis * 2 + 1] = Math.max(box[axis * 2 + 1], vertices[i]);
        }
        return box;
    }
}
