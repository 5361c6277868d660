package com.quadatec.futurehistory.maps;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Set;

public class SightClusterRenderer extends e.b.f.a.h.e.b_2<SightMarkerItem> implements GoogleMap.OnCameraIdleListener {
    private Set<? extends e.b.f.a.h.a<SightMarkerItem>> clusters;
    private CameraIdleListener listener;

    public SightClusterRenderer(Context context, GoogleMap map, e.b.f.a.h.c_2<SightMarkerItem> clusterManager, CameraIdleListener listener) {
        super(context, map, clusterManager);
        this.listener = listener;
        L(5);
    }

    /**
     * Searches the clusters last passed to d(), checking only those whose b() exceeds 5, and
     * matches items by position. Returns null when nothing matches. Throws if d() has not run yet.
     */
    public e.b.f.a.h.a<SightMarkerItem> findClusterContaining(SightMarkerItem markerItem) {
        for (e.b.f.a.h.a<SightMarkerItem> c : clusters) {
            if (c.b() > 5) {
                for (SightMarkerItem i : c.a()) {
                    Log.d("item: ", i.toString());
                    if (i.getPosition().equals(markerItem.getPosition())) {
                        return c;
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void H(SightMarkerItem item, MarkerOptions markerOptions) {
        markerOptions.icon(item.createIcon());
        markerOptions.flat(true);
        markerOptions.anchor(0.5f, 0.5f);
        super.H(item, markerOptions);
    }

    @Override
    public void d(Set<? extends e.b.f.a.h.a<SightMarkerItem>> clusters) {
        super.d(clusters);
        this.clusters = clusters;
    }


    @Override
    public void onCameraIdle() {
        listener.onCameraIdle();
    }


    public interface CameraIdleListener {
        void onCameraIdle();
    }

}
