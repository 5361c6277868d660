// Part of the stand-in for the Google Maps SDK (not served). No SDK counterpart: Web Mercator
// arithmetic shared by Projection and CameraUpdateFactory. World coordinates run from 0 to 1:
// x eastward from longitude -180, y southward from latitude +85.0511.
package com.google.android.gms.maps;

final class WebMercator {
    /** A tile is 256 dp wide; the whole world is one tile at zoom 0. */
    static final double TILE_DP = 256.0;
    static final double MAX_LATITUDE = 85.05112877980659;
    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;

    private WebMercator() {
    }

    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double y(double latitude) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    /** Width of the whole world in pixels at this zoom. */
    static double worldPx(double zoom, float density) {
        return TILE_DP * density * Math.pow(2.0, zoom);
    }
}
