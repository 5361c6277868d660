// Stand-in for Sceneform's ExternalTexture (com.google.ar.sceneform:core, not served): a SurfaceTexture
// and the Surface that feeds it (e.g. a MediaPlayer's output). The texture is made detached from any
// GL context, since nothing is rendered.
package com.google.ar.sceneform.rendering;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public class ExternalTexture {
    private final SurfaceTexture surfaceTexture;
    private final Surface surface;

    public ExternalTexture() {
        surfaceTexture = new SurfaceTexture(false);
        surface = new Surface(surfaceTexture);
    }

    public Surface getSurface() {
        return surface;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }
}
