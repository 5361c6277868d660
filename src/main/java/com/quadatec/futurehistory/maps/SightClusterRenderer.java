/*
 * Renders sight markers through the map utility library's clustering and draws each item with its
 * own icon. It remembers the latest set of clusters so that findCluster can locate the cluster
 * holding a marker. It also forwards the map's camera-idle callback to the listener given at
 * construction.
 */
package com.quadatec.futurehistory.maps;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.Set;

public class SightClusterRenderer extends DefaultClusterRenderer<SightMarkerItem> implements GoogleMap.OnCameraIdleListener {
    private Set<? extends Cluster<SightMarkerItem>> clusters;
    private CameraIdleListener listener;

    public SightClusterRenderer(Context context, GoogleMap map, ClusterManager<SightMarkerItem> clusterManager, CameraIdleListener listener) {
        super(context, map, clusterManager);
        this.listener = listener;
        // This sets the library's own minimum cluster size, which is separate from the size test
        // in findCluster.
        setMinClusterSize(5);
    }

    /**
     * Searches the clusters last passed to onClustersChanged(), checking only those whose getSize()
     * exceeds 5, and matches items by position. Returns null when nothing matches. Throws if
     * onClustersChanged() has not run yet.
     */
    public Cluster<SightMarkerItem> findCluster(SightMarkerItem markerItem) {
        for (Cluster<SightMarkerItem> c : clusters) {
            if (c.getSize() > 5) {
                for (SightMarkerItem i : c.getItems()) {
                    Log.d("item: ", i.toString());
                    // Matching is by equal position, so any item at the same coordinates as
                    // markerItem matches.
                    if (i.getPosition().equals(markerItem.getPosition())) {
                        return c;
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onBeforeClusterItemRendered(SightMarkerItem item, MarkerOptions markerOptions) {
        markerOptions.icon(item.createIcon());
        // A flat marker lies on the map surface, and the 0.5 anchor centres the icon on the item's
        // position.
        markerOptions.flat(true);
        markerOptions.anchor(0.5f, 0.5f);
        super.onBeforeClusterItemRendered(item, markerOptions);
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<SightMarkerItem>> clusters) {
        super.onClustersChanged(clusters);
        // Stored after the library has handled the set; findCluster reads this field.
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
