/*
 * A clusterable map item for a sight marker; its icon depends on the public selected flag and on
 * the count of items it stands for.
 */
package com.quadatec.futurehistory.maps;

import android.content.Context;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

public class SightMarkerItem implements com.google.maps.android.clustering.ClusterItem {
    /**
     * SightMapViewModel sets and clears this flag when the selection changes, and createIcon reads
     * it.
     */
    public boolean selected;
    private int count;
    private final LatLng position;
    private String title;
    /**
     * Kept only to load drawables when an icon is made.
     */
    private Context context;

    public SightMarkerItem(String title, LatLng position, int count, Context context) {
        this.title = title;
        this.position = position;
        this.count = count;
        this.context = context;
    }

    /**
     * Draws a fresh bitmap on each call: the selected pin, or else a single or multiple pin chosen
     * by count.
     */
    public BitmapDescriptor createIcon() {
        BitmapDescriptor descriptor;
        if (selected) {
            descriptor = BitmapDescriptorFactory.fromBitmap(MapUtils.createSelectedMarkerBitmap(context));
        } else {
            descriptor = BitmapDescriptorFactory.fromBitmap(MapUtils.createMarkerBitmap(context, count));
        }
        return descriptor;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSnippet() {
        return null;
    }
}
