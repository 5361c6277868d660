// Stand-in for Sceneform's NodeParent (com.google.ar.sceneform:core, not served): what nodes hang from
// (the Scene or another Node).
package com.google.ar.sceneform;

import java.util.ArrayList;
import java.util.List;

public abstract class NodeParent {
    private final List<Node> children = new ArrayList<>();

    void addChildNode(Node child) {
        if (!children.contains(child)) {
            children.add(child);
        }
    }

    void removeChildNode(Node child) {
        children.remove(child);
    }
}
