// Stand-in for the Google Maps SDK (not served): com.google.android.gms.maps.model.GroundOverlay.
// Only android-maps-utils' GroundOverlayManager uses it (remove, setVisible).
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {
    private final List<GroundOverlay> owner;
    boolean visible = true;

    GroundOverlay(List<GroundOverlay> owner) {
        this.owner = owner;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        owner.remove(this);
    }
}
