// Stand-in for ARCore's Frame (com.google.ar:core, not served): one camera frame and the
// trackables that changed in it.
package com.google.ar.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Frame {
    private final List<Trackable> updated;

    /**
     * Stand-in constructor (the real ARCore session makes frames); the stand-in ArFragment calls it with
     * the trackables that changed in this frame.
     */
    public Frame(List<? extends Trackable> updated) {
        this.updated = new ArrayList<>(updated);
    }

    public <T extends Trackable> Collection<T> getUpdatedTrackables(Class<T> filterType) {
        List<T> result = new ArrayList<>();
        for (Trackable trackable : updated) {
            if (filterType.isInstance(trackable)) {
                result.add(filterType.cast(trackable));
            }
        }
        return result;
    }
}
