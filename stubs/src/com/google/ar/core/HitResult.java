// Stand-in for ARCore's HitResult (com.google.ar:core, not served): where a tap ray met a trackable.
package com.google.ar.core;

public class HitResult {
    private final Trackable trackable;

    /** Stand-in constructor (the real ARCore hit test makes these); the stand-in ArFragment calls it. */
    public HitResult(Trackable trackable) {
        this.trackable = trackable;
    }

    /** A new anchor on the trackable that was hit. */
    public Anchor createAnchor() {
        // Never throws; ARCore's throws NotTrackingException when not tracking.
        return new Anchor(trackable);
    }
}
