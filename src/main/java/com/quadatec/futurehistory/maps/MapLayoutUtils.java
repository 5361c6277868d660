package com.quadatec.futurehistory.maps;

import android.content.Context;
import android.graphics.Point;

import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.content.Sight;
import com.quadatec.futurehistory.support.DisplayUtils;
import com.quadatec.futurehistory.viewmodel.SightMapViewModel;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;

import com.google.maps.android.SphericalUtil;

import java.util.Collection;
import java.util.List;

public final class MapLayoutUtils {

    /**
     * Makes a closed polygon with one vertex on the marker position and two vertices 50 meters away,
     * in the directions of the sight's heading minus and plus half of its field of view.
     *
     * @return polygon options for the overlay drawn over the viewed area.
     */
    public static PolygonOptions buildOverlay(Context context, LatLng markerPosition, Sight sight) {
        // Color 0 is fully transparent, and with zero width the outline stays invisible.
        int borderColor = 0;
        // Example: heading 90 with field of view 60 puts the two edges at bearings 60 and 120.
        LatLng v2 = offsetLatLng(markerPosition, sight.getViewDirection() - sight.getViewAngle() / 2.0);
        LatLng v3 = offsetLatLng(markerPosition, sight.getViewDirection() + sight.getViewAngle() / 2.0);
        // The marker position is repeated at the end so the outline returns to its start.
        LatLng[] vertices = new LatLng[]{
                markerPosition,
                v2, // heading - field of view / 2
                v3, // heading + field of view / 2
                markerPosition
        };

        return new PolygonOptions().add(vertices)
                .strokeColor(borderColor)
                .strokeWidth(0f)
                .fillColor(androidx.core.content.ContextCompat.getColor(context, R.color.map_view_overlay));
    }

    /**
     * @param markerPosition position of corner of camera view
     * @return offset position, 50 meters from markerPosition in direction of angle
     */
    private static LatLng offsetLatLng(LatLng markerPosition, double angle) {
        return SphericalUtil.computeOffset(markerPosition, 50.0, angle);
    }

    /**
     * Throws if items is empty, because LatLngBounds.Builder needs at least one point to build.
     */
    public static LatLngBounds boundsOfMarkers(Collection<SightMarkerItem> items) {
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        for (SightMarkerItem item : items) {
            boundsBuilder.include(item.getPosition());
        }
        return boundsBuilder.build();
    }

    /**
     * Throws if points is empty, for the same reason as boundsOfMarkers.
     */
    public static LatLngBounds boundsOfSights(List<Sight> points) {
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        for (Sight item : points) {
            boundsBuilder.include(new LatLng(item.latitude, item.longitude));
        }
        return boundsBuilder.build();
    }

    /**
     * Height is the screen minus the app bar. In EXPANDED mode the width is a resource fraction of
     * the screen: 1080 pixels with factor 0.5 gives 540. Other modes subtract the thumbnail width.
     */
    public static Point computeMapSize(Context context, SightMapViewModel.ViewMode mode) {
        Point mapSize = new Point();
        Point screenSize = DisplayUtils.getScreenSize(context);
        mapSize.y = (int) (screenSize.y - context.getResources().getDimension(R.dimen.app_bar_height));

        if (mode == SightMapViewModel.ViewMode.EXPANDED) {
            float widthFactor = DisplayUtils.getFloatDimen(context, R.dimen.sight_thumb_expanded_display_width_factor);
            mapSize.x = (int) (screenSize.x * (widthFactor));
        } else {
            mapSize.x = (int) (screenSize.x - context.getResources().getDimension(R.dimen.sight_thumb_width));
        }
        return mapSize;
    }
}
