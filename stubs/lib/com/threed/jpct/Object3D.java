// Stand-in for the jPCT-AE 3D engine (a renderer): only the members this app calls; drawing does nothing.
package com.threed.jpct;

/** A model: its mesh plus the translation, rotation angles, texture and virtualizer set on it. */
public class Object3D {
    private final Mesh mesh;
    private final SimpleVector translation = new SimpleVector();
    private final SimpleVector rotation = new SimpleVector();
    private String textureName;
    private Virtualizer virtualizer;

    Object3D(float[] vertices) {
        mesh = new Mesh(vertices);
    }

    /** Returns one object holding the vertices of all the given objects. */
    public static Object3D mergeAll(Object3D[] objects) {
        int length = 0;
        for (Object3D object : objects) {
            length += object.mesh.vertices.length;
        }
        float[] vertices = new float[length];
        int offset = 0;
        for (Object3D object : objects) {
            System.arraycopy(object.mesh.vertices, 0, vertices, offset, object.mesh.vertices.length);
            offset += object.mesh.vertices.length;
        }
        return new Object3D(vertices);
    }

    public Mesh getMesh() {
        return mesh;
    }

    public void translate(float x, float y, float z) {
        translation.x += x;
        translation.y += y;
        translation.z += z;
    }

    public SimpleVector getTranslation() {
        return new SimpleVector(translation.x, translation.y, translation.z);
    }

    public void rotateX(float angle) {
        rotation.x += angle;
    }

    public void rotateY(float angle) {
        rotation.y += angle;
    }

    public void rotateZ(float angle) {
        rotation.z += angle;
    }

    /** Returns the summed rotation angles (radians) around x, y and z. */
    public SimpleVector getRotation() {
        return new SimpleVector(rotation.x, rotation.y, rotation.z);
    }

    /** Returns the center of the bounding box moved by the translation. */
    public SimpleVector getTransformedCenter() {
        // Rotation is left out here, while jPCT-AE's transformed center also applies the object's
        // rotation.
        float[] box = mesh.getBoundingBox();
        return new SimpleVector((box[0] + box[1]) / 2 + translation.x,
                (box[2] + box[3]) / 2 + translation.y,
                (box[4] + box[5]) / 2 + translation.z);
    }

    public void setTexture(String textureName) {
        this.textureName = textureName;
    }

    public String getTextureName() {
        return textureName;
    }

    public void setLighting(int mode) {
    }

    public void setVirtualizer(Virtualizer virtualizer) {
        this.virtualizer = virtualizer;
    }

    public Virtualizer getVirtualizer() {
        return virtualizer;
    }

    public void strip() {
    }

    /**
     * Does nothing here, while jPCT-AE computes the normals and the bounding box when building.
     */
    public void build() {
    }
}
