// Stand-in for the Google Maps SDK (not served): com.google.android.gms.maps.CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate((current, w, h, density) -> cameraPosition);
    }

    /** Moves the target, keeping zoom, tilt and bearing. */
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate((current, w, h, density) ->
                new CameraPosition(latLng, current.zoom, current.tilt, current.bearing));
    }

    /** Moves the target and sets the zoom, keeping tilt and bearing. */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((current, w, h, density) ->
                new CameraPosition(latLng, zoom, current.tilt, current.bearing));
    }

    /**
     * Fits the bounds into the map's view, less padding on each side. The map must have been laid
     * out (a non-zero size) when the update is applied.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((current, w, h, density) -> {
            if (w <= 0 || h <= 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): "
                        + "the map has no size yet (not laid out). Wait for layout, or use "
                        + "newLatLngBounds(LatLngBounds, int, int, int).");
            }
            return fit(bounds, w, h, padding, density);
        });
    }

    /** Fits the bounds into a width x height area, less padding on each side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate((current, w, h, density) -> fit(bounds, width, height, padding, density));
    }

    /**
     * Centre of the bounds in Mercator space, and the largest zoom at which they fit; bearing
     * and tilt become 0. A single point gets the largest zoom.
     */
    static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding, float density) {
        double west = WebMercator.x(bounds.southwest.longitude);
        double east = WebMercator.x(bounds.northeast.longitude);
        if (east < west) {
            east += 1.0; // crosses the 180th meridian
        }
        double north = WebMercator.y(bounds.northeast.latitude);
        double south = WebMercator.y(bounds.southwest.latitude);
        double availableWidth = Math.max(1, width - 2 * padding);
        double availableHeight = Math.max(1, height - 2 * padding);
        double tile = WebMercator.TILE_DP * density;
        double zoom = WebMercator.MAX_ZOOM;
        if (east - west > 0) {
            zoom = Math.min(zoom, log2(availableWidth / ((east - west) * tile)));
        }
        if (south - north > 0) {
            zoom = Math.min(zoom, log2(availableHeight / ((south - north) * tile)));
        }
        LatLng center = new LatLng(WebMercator.latitude((north + south) / 2),
                WebMercator.longitude((west + east) / 2));
        return new CameraPosition(center, (float) zoom, 0f, 0f);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
