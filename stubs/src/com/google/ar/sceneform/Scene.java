// Stand-in for Sceneform's Scene (com.google.ar.sceneform:core, not served): the root of the node tree
// of a SceneView; its update listeners are called once per frame the view receives.
package com.google.ar.sceneform;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public class Scene extends NodeParent {

    public interface OnUpdateListener {
        void onUpdate(FrameTime frameTime);
    }

    private final List<OnUpdateListener> updateListeners = new ArrayList<>();
    private long lastUpdateNanos = -1;

    Scene() {
    }

    public void addOnUpdateListener(OnUpdateListener listener) {
        if (!updateListeners.contains(listener)) {
            updateListeners.add(listener);
        }
    }

    public void removeOnUpdateListener(OnUpdateListener listener) {
        updateListeners.remove(listener);
    }

    /** One frame: every listener registered now is called (a listener may remove itself). */
    void dispatchUpdate() {
        long now = SystemClock.elapsedRealtimeNanos();
        FrameTime frameTime = new FrameTime(now, lastUpdateNanos < 0 ? 0 : now - lastUpdateNanos);
        lastUpdateNanos = now;
        for (OnUpdateListener listener : new ArrayList<>(updateListeners)) {
            listener.onUpdate(frameTime);
        }
    }
}
