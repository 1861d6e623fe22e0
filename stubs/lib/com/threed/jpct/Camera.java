// Stand-in for the jPCT-AE 3D engine (a renderer): only the members this app calls; drawing does nothing.
package com.threed.jpct;

/** Keeps the field of view and the back (rotation) matrix. */
public class Camera {
    private float fov;
    private float yFov;
    private Matrix back = new Matrix();

    public void setFOV(float fov) {
        this.fov = fov;
    }

    public float getFOV() {
        return fov;
    }

    public void setYFOV(float yFov) {
        this.yFov = yFov;
    }

    public float getYFOV() {
        return yFov;
    }

    public void setBack(Matrix back) {
        this.back = back;
    }

    public Matrix getBack() {
        return back;
    }
}
