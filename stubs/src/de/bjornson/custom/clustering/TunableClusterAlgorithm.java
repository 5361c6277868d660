// Stand-in for the app author's private helper library de.bjornson.custom (not served):
// TunableClusterAlgorithm, android-maps-utils' distance-based clustering with a settable distance.
package de.bjornson.custom.clustering;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;

import java.util.Set;

/**
 * Distance-based clustering whose distance is the public field {@link #threshold}: items closer
 * than threshold dp (on screen, at the zoom asked for) join one cluster. The field may be changed
 * at any time; each clustering reads it.
 */
public class TunableClusterAlgorithm<T extends ClusterItem> extends NonHierarchicalDistanceBasedAlgorithm<T> {

    /** Largest distance between clustered items, in dp; maps-utils' default is 100. */
    public int threshold = 100;

    @Override
    public Set<? extends Cluster<T>> getClusters(float zoom) {
        super.setMaxDistanceBetweenClusteredItems(threshold);
        return super.getClusters(zoom);
    }

    @Override
    public void setMaxDistanceBetweenClusteredItems(int maxDistance) {
        threshold = maxDistance;
    }

    @Override
    public int getMaxDistanceBetweenClusteredItems() {
        return threshold;
    }
}
