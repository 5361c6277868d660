// Stand-in for Sceneform's Node (com.google.ar.sceneform:core, not served): an object in the scene
// tree with a parent, a local scale and an optional renderable. Nothing is drawn.
package com.google.ar.sceneform;

import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.Renderable;

public class Node extends NodeParent {
    private NodeParent parent;
    private Vector3 localScale = new Vector3(1f, 1f, 1f);
    private Renderable renderable;

    public Node() {
    }

    /** Moves this node under parent; null detaches it from the tree. */
    public void setParent(NodeParent parent) {
        if (parent == this) {
            throw new IllegalArgumentException("A node cannot be its own parent.");
        }
        if (this.parent != null) {
            this.parent.removeChildNode(this);
        }
        this.parent = parent;
        if (parent != null) {
            parent.addChildNode(this);
        }
    }

    public Vector3 getLocalScale() {
        return new Vector3(localScale.x, localScale.y, localScale.z);
    }

    public void setLocalScale(Vector3 scale) {
        localScale = new Vector3(scale.x, scale.y, scale.z);
    }

    public Renderable getRenderable() {
        return renderable;
    }

    public void setRenderable(Renderable renderable) {
        this.renderable = renderable;
    }
}
