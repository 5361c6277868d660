// Stand-in for Sceneform's SceneView (com.google.ar.sceneform:core, not served): a surface view that
// owns a Scene. Nothing is rendered.
package com.google.ar.sceneform;

import android.content.Context;
import android.view.SurfaceView;

public class SceneView extends SurfaceView {
    private final Scene scene = new Scene();

    public SceneView(Context context) {
        super(context);
    }

    public Scene getScene() {
        return scene;
    }
}
