// Stand-in for Sceneform's rendering Color (com.google.ar.sceneform:core, not served): an RGBA colour
// of floats from 0 to 1.
package com.google.ar.sceneform.rendering;

public class Color {
    public float r;
    public float g;
    public float b;
    public float a;

    /** An opaque colour. */
    public Color(float r, float g, float b) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = 1f;
    }
}
