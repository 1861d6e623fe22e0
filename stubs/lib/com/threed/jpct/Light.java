// Stand-in for the jPCT-AE 3D engine (a renderer): only the members this app calls; drawing does nothing.
package com.threed.jpct;

/** Keeps position and attenuation; it lights nothing. */
public class Light {
    private final SimpleVector position = new SimpleVector();
    private float attenuation;

    /** The world is not used. */
    public Light(World world) {
    }

    public void enable() {
    }

    public void setPosition(SimpleVector position) {
        this.position.set(position);
    }

    public SimpleVector getPosition() {
        return new SimpleVector(position.x, position.y, position.z);
    }

    /**
     * The intensity is ignored here, unlike in jPCT-AE.
     */
    public void setIntensity(float red, float green, float blue) {
    }

    public void setAttenuation(float attenuation) {
        this.attenuation = attenuation;
    }

    public float getAttenuation() {
        return attenuation;
    }
}
