// Stand-in for Sceneform's Material (com.google.ar.sceneform:core, not served): the named parameters
// of a renderable's material.
package com.google.ar.sceneform.rendering;

import java.util.HashMap;
import java.util.Map;

public class Material {
    private final Map<String, Object> parameters = new HashMap<>();

    Material() {
    }

    public void setExternalTexture(String name, ExternalTexture externalTexture) {
        parameters.put(name, externalTexture);
    }

    public void setFloat4(String name, Color color) {
        parameters.put(name, new float[] {color.r, color.g, color.b, color.a});
    }
}
