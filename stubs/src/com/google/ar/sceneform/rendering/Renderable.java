// Stand-in for Sceneform's Renderable (com.google.ar.sceneform:core, not served): something a Node can
// show, with its material. Nothing is drawn.
package com.google.ar.sceneform.rendering;

public abstract class Renderable {
    private final Material material = new Material();

    Renderable() {
    }

    public Material getMaterial() {
        return material;
    }
}
