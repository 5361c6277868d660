// Stand-in for the Google Maps SDK (not served): com.google.android.gms.maps.model.Circle.
// Only android-maps-utils' CircleManager uses it (remove, setVisible).
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> owner;
    boolean visible = true;

    Circle(List<Circle> owner) {
        this.owner = owner;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        owner.remove(this);
    }
}
