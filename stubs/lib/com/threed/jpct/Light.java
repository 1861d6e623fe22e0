// Stand-in for the jPCT-AE 3D engine (a renderer): only the members this app calls; drawing does nothing.
package com.threed.jpct;

/** Keeps position, intensity, attenuation and whether it is enabled; it lights nothing. */
public class Light {
    private final SimpleVector position = new SimpleVector();
    private final SimpleVector intensity = new SimpleVector();
    private float attenuation;
    private boolean enabled;

    /** The world is not used. */
    public Light(World world) {
    }

    public void enable() {
        enabled = true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setPosition(SimpleVector position) {
        this.position.set(position);
    }

    public SimpleVector getPosition() {
        return new SimpleVector(position.x, position.y, position.z);
    }

    public void setIntensity(float red, float green, float blue) {
        intensity.x = red;
        intensity.y = green;
        intensity.z = blue;
    }

    /** Returns red, green and blue as x, y and z. */
    public SimpleVector getIntensity() {
        return new SimpleVector(intensity.x, intensity.y, intensity.z);
    }

    public void setAttenuation(float attenuation) {
        this.attenuation = attenuation;
    }

    public float getAttenuation() {
        return attenuation;
    }
}
