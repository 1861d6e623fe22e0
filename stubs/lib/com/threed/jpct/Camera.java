// Stand-in for the jPCT-AE 3D engine (a renderer): only the members this app calls; drawing does nothing.
package com.threed.jpct;

/** The world's camera; nothing is drawn, so its settings are not kept. */
public class Camera {
    public void setFOV(float fov) {
    }

    public void setYFOV(float yFov) {
    }

    public void setBack(Matrix back) {
    }
}
