// Stand-in for Sceneform's FrameTime (com.google.ar.sceneform:core, not served): the time of one
// scene update, handed to Scene.OnUpdateListener.
package com.google.ar.sceneform;

public class FrameTime {
    private final long startNanos;
    private final long deltaNanos;

    /**
     * Nothing reads these; Sceneform's FrameTime has getters such as getDeltaSeconds.
     */
    FrameTime(long startNanos, long deltaNanos) {
        this.startNanos = startNanos;
        this.deltaNanos = deltaNanos;
    }
}
