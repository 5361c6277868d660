// Stand-in for Sceneform's AnchorNode (com.google.ar.sceneform:core, not served): a node placed at an
// ARCore anchor.
package com.google.ar.sceneform;

import com.google.ar.core.Anchor;

public class AnchorNode extends Node {
    private final Anchor anchor;

    /**
     * Only stores the anchor; Sceneform's AnchorNode moves to follow its pose.
     */
    public AnchorNode(Anchor anchor) {
        this.anchor = anchor;
    }
}
