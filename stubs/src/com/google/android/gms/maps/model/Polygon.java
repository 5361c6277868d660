// Stand-in for the Google Maps SDK (not served): com.google.android.gms.maps.model.Polygon.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A filled outline kept on a map (not drawn). */
public final class Polygon {
    private final List<Polygon> owner;
    final List<LatLng> points;
    final int strokeColor;
    final float strokeWidth;
    final int fillColor;
    boolean visible = true;

    Polygon(PolygonOptions options, List<Polygon> owner) {
        this.owner = owner;
        points = new ArrayList<>(options.points);
        strokeColor = options.strokeColor;
        strokeWidth = options.strokeWidth;
        fillColor = options.fillColor;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        owner.remove(this);
    }
}
