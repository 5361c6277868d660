/*
 * Map helpers for bounds and marker icons. They measure or widen a LatLngBounds, check that one
 * bounds contains another's corners, and draw the pin drawables into square bitmaps sized by a
 * dimension resource.
 */
package com.quadatec.futurehistory.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.support.DisplayUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class MapUtils {

    public static boolean isNearby(LatLngBounds bounds, int meters) {

        float[] result = new float[1];
        // Measures the diagonal from the southwest corner to the northeast corner, so a box about
        // 600 m by 800 m, with a diagonal of roughly 1000 m, counts as nearby only when meters is
        // above that.
        Location.distanceBetween(bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude, result);
        return result[0] < meters;
    }

    public static LatLngBounds extendBounds(LatLngBounds bounds) {
        double latSpan = (bounds.northeast.latitude - bounds.southwest.latitude) / 2;
        double lngSpan = (bounds.northeast.longitude - bounds.southwest.longitude) / 2;
        // Each side grows by half the span, but by at least 0.5 degree: latitudes 10 to 11 become
        // 9.5 to 11.5, and 10 to 10.2 becomes 9.5 to 10.7.
        double latOffset = Math.max(latSpan, 0.5);
        double lngOffset = Math.max(lngSpan, 0.5);
        return new LatLngBounds(new LatLng(bounds.southwest.latitude - latOffset, bounds.southwest.longitude - lngOffset), new LatLng(bounds.northeast.latitude + latOffset, bounds.northeast.longitude + lngOffset));
    }

    public static Bitmap createSelectedMarkerBitmap(Context context) {
        int size = context.getResources().getDimensionPixelSize(R.dimen.sight_map_marker_size);
        Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        Drawable mapPin = DisplayUtils.getDrawable(context, R.drawable.sight_map_marker_selected);
        // The drawable is stretched to fill the whole square bitmap.
        mapPin.setBounds(0, 0, icon.getWidth(), icon.getHeight());
        mapPin.draw(canvas);

        return icon;
    }

    public static Bitmap createMarkerBitmap(Context context, int items) {
        int size = context.getResources().getDimensionPixelSize(R.dimen.sight_map_marker_size);
        Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        Drawable mapPin;
        // Any count of 1 or less, including 0, gets the single pin; only a count above one gets
        // the multiple pin.
        if (items > 1) {
            mapPin = DisplayUtils.getDrawable(context, R.drawable.sight_map_marker_multiple);
        } else {
            mapPin = DisplayUtils.getDrawable(context, R.drawable.sight_map_marker);
        }

        mapPin.setBounds(0, 0, icon.getWidth(), icon.getHeight());
        mapPin.draw(canvas);

        return icon;
    }

    public static boolean containsBounds(LatLngBounds cameraBounds, LatLngBounds expected) {
        return cameraBounds.contains(expected.southwest) && cameraBounds.contains(expected.northeast);
    }
}
