// Stand-in for Sceneform's ModelRenderable (com.google.ar.sceneform:core, not served): a renderable
// loaded from a raw resource. The resource must exist (its bytes are read); the model it holds is not
// parsed, so every ModelRenderable is an empty object with a material. Loading completes on the main
// looper, like the real loader; a missing resource completes the future exceptionally.
package com.google.ar.sceneform.rendering;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;

public class ModelRenderable extends Renderable {

    private ModelRenderable() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Context context;
        private int rawResourceId;

        private Builder() {
        }

        public Builder setSource(Context context, int sourceResource) {
            this.context = context;
            this.rawResourceId = sourceResource;
            return this;
        }

        public CompletableFuture<ModelRenderable> build() {
            final CompletableFuture<ModelRenderable> future = new CompletableFuture<>();
            final Context source = context;
            final int resourceId = rawResourceId;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (source == null) {
                    future.completeExceptionally(new AssertionError("ModelRenderable must have a source."));
                    return;
                }
                try (InputStream in = source.getResources().openRawResource(resourceId)) {
                    byte[] buffer = new byte[8192];
                    while (in.read(buffer) != -1) {
                        // The model data is read and dropped: nothing is rendered.
                    }
                    future.complete(new ModelRenderable());
                } catch (IOException | RuntimeException e) {
                    future.completeExceptionally(e);
                }
            });
            return future;
        }
    }
}
