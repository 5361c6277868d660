// Stand-in for ARCore's Anchor (com.google.ar:core, not served): a fixed place on a tracked surface.
package com.google.ar.core;

public class Anchor {
    private final Trackable trackable;

    Anchor(Trackable trackable) {
        this.trackable = trackable;
    }
}
