// Stand-in for the jPCT-AE 3D engine (a renderer): only the members this app calls; drawing does nothing.
package com.threed.jpct;

import java.util.ArrayList;
import java.util.List;

/** Keeps its objects and camera; lighting, clipping and rendering do nothing. */
public class World {
    private final List<Object3D> objects = new ArrayList<Object3D>();
    private final Camera camera = new Camera();

    public void addObject(Object3D object) {
        objects.add(object);
    }

    public void removeObject(Object3D object) {
        objects.remove(object);
    }

    public void removeAllObjects() {
        objects.clear();
    }

    /** Returns a copy of the objects in the world, in the order they were added. */
    public List<Object3D> getObjects() {
        return new ArrayList<Object3D>(objects);
    }

    public Camera getCamera() {
        return camera;
    }

    public void setAmbientLight(int red, int green, int blue) {
    }

    public void setClippingPlanes(float near, float far) {
    }

    public void renderScene(FrameBuffer buffer) {
    }

    public void draw(FrameBuffer buffer) {
    }
}
