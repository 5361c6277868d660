// Stand-in for Sceneform's ArSceneView (com.google.ar.sceneform:core, not served): the scene view of an
// AR session. It holds the latest ARCore frame and the plane renderer's switches; frames come from the
// host through deliverFrame (there is no camera or ARCore session here).
package com.google.ar.sceneform;

import android.content.Context;

import com.google.ar.core.Frame;
import com.google.ar.sceneform.rendering.PlaneRenderer;

public class ArSceneView extends SceneView {
    private final PlaneRenderer planeRenderer = new PlaneRenderer();
    private Frame arFrame;

    public ArSceneView(Context context) {
        super(context);
    }

    /** The latest frame, or null before the first one. */
    public Frame getArFrame() {
        return arFrame;
    }

    public PlaneRenderer getPlaneRenderer() {
        return planeRenderer;
    }

    /**
     * Stand-in host hook (not in the real API): frame becomes the latest frame and the scene's update
     * listeners run once, as they do for each camera frame of a real session.
     */
    public void deliverFrame(Frame frame) {
        arFrame = frame;
        getScene().dispatchUpdate();
    }
}
