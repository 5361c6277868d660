// Stand-in for the Google Maps SDK (not served): com.google.android.gms.maps.Projection.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Screen pixels against map points for one camera and view size, in Web Mercator: the camera
 * target sits at the view's centre, the world is 256 dp * 2^zoom wide, and the map is turned by
 * the camera bearing. Tilt is not modelled.
 */
public final class Projection {
    private final double centerX;
    private final double centerY;
    private final double scale;
    private final double cos;
    private final double sin;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, float density) {
        centerX = WebMercator.x(camera.target.longitude);
        centerY = WebMercator.y(camera.target.latitude);
        scale = WebMercator.worldPx(camera.zoom, density);
        double bearing = Math.toRadians(camera.bearing);
        cos = Math.cos(bearing);
        sin = Math.sin(bearing);
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = WebMercator.x(location.longitude) - centerX;
        dx -= Math.floor(dx + 0.5); // the nearest copy of the world
        double dy = WebMercator.y(location.latitude) - centerY;
        dx *= scale;
        dy *= scale;
        double sx = dx * cos + dy * sin;
        double sy = -dx * sin + dy * cos;
        return new Point((int) Math.round(width / 2.0 + sx), (int) Math.round(height / 2.0 + sy));
    }

    public LatLng fromScreenLocation(Point point) {
        double[] world = world(point.x, point.y);
        double y = Math.max(0.0, Math.min(1.0, world[1]));
        return new LatLng(WebMercator.latitude(y), WebMercator.longitude(world[0]));
    }

    public VisibleRegion getVisibleRegion() {
        double[][] corners = {world(0, height), world(width, height), world(0, 0), world(width, 0)};
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (double[] c : corners) {
            minX = Math.min(minX, c[0]);
            maxX = Math.max(maxX, c[0]);
            minY = Math.min(minY, c[1]);
            maxY = Math.max(maxY, c[1]);
        }
        double north = WebMercator.latitude(Math.max(0.0, minY));
        double south = WebMercator.latitude(Math.min(1.0, maxY));
        double west;
        double east;
        if (maxX - minX >= 1.0) {
            west = -180.0;
            east = Math.nextDown(180.0);
        } else {
            west = WebMercator.longitude(minX);
            east = WebMercator.longitude(maxX);
        }
        LatLngBounds bounds = new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        return new VisibleRegion(corner(corners[0]), corner(corners[1]), corner(corners[2]),
                corner(corners[3]), bounds);
    }

    /** Unwrapped world coordinates of a screen point. */
    private double[] world(double screenX, double screenY) {
        double sx = screenX - width / 2.0;
        double sy = screenY - height / 2.0;
        double dx = sx * cos - sy * sin;
        double dy = sx * sin + sy * cos;
        return new double[]{centerX + dx / scale, centerY + dy / scale};
    }

    private static LatLng corner(double[] world) {
        double y = Math.max(0.0, Math.min(1.0, world[1]));
        return new LatLng(WebMercator.latitude(y), WebMercator.longitude(world[0]));
    }
}
