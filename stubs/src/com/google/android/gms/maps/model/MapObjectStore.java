// Part of the stand-in for the Google Maps SDK (not served). No SDK counterpart: the shapes a
// GoogleMap keeps (markers, polylines, polygons, circles, ground overlays). It lives in this
// package so the shapes' constructors and fields stay package-private; only GoogleMap uses it.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Point;

import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public final class MapObjectStore {
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<>();

    public Marker addMarker(MarkerOptions options) {
        if (options.position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, polygons);
        polygons.add(polygon);
        return polygon;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(circles);
        circles.add(circle);
        return circle;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(groundOverlays);
        groundOverlays.add(overlay);
        return overlay;
    }

    public void clear() {
        for (Marker marker : markers) {
            marker.infoWindowShown = false;
        }
        markers.clear();
        polylines.clear();
        polygons.clear();
        circles.clear();
        groundOverlays.clear();
    }

    public void hideInfoWindows() {
        for (Marker marker : markers) {
            marker.infoWindowShown = false;
        }
    }

    /**
     * The topmost visible marker whose icon covers screen point (x, y): the icon's size in pixels,
     * placed so that its anchor sits on the marker's screen position. Later markers lie on top.
     */
    public Marker markerAt(Projection projection, float x, float y, Resources resources, float density) {
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (!marker.isVisibleOnMap()) {
                continue;
            }
            Point anchor = projection.toScreenLocation(marker.getPosition());
            int[] size = marker.icon != null
                    ? marker.icon.sizePx(resources, density)
                    : new BitmapDescriptor(null, 0).sizePx(resources, density);
            float left = anchor.x - marker.anchorU * size[0];
            float top = anchor.y - marker.anchorV * size[1];
            if (x >= left && x <= left + size[0] && y >= top && y <= top + size[1]) {
                return marker;
            }
        }
        return null;
    }
}
