// Stand-in for the Google Maps SDK (not served): com.google.android.gms.maps.model.Marker.
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker kept on a map. remove() takes it off the map; one info window is shown at a time. */
public final class Marker {
    private final List<Marker> owner;
    private LatLng position;
    private String title;
    private String snippet;
    BitmapDescriptor icon;
    final float anchorU;
    final float anchorV;
    final boolean flat;
    private boolean visible = true;
    boolean infoWindowShown;

    Marker(MarkerOptions options, List<Marker> owner) {
        this.owner = owner;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        flat = options.flat;
    }

    boolean isOnMap() {
        return owner.contains(this);
    }

    boolean isVisibleOnMap() {
        return visible && isOnMap();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        if (latLng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        position = latLng;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
        icon = iconDescriptor;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            infoWindowShown = false;
        }
    }

    public void showInfoWindow() {
        if (!isVisibleOnMap()) {
            return;
        }
        for (Marker other : owner) {
            other.infoWindowShown = false;
        }
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown && isVisibleOnMap();
    }

    public void remove() {
        infoWindowShown = false;
        owner.remove(this);
    }
}
