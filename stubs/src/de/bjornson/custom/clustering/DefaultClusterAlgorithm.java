// Stand-in for the app author's private helper library de.bjornson.custom (not served):
// DefaultClusterAlgorithm, android-maps-utils' distance-based clustering with its cache.
package de.bjornson.custom.clustering;

import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.google.maps.android.clustering.algo.PreCachingAlgorithmDecorator;

/**
 * Clusters items within maps-utils' default distance (100 dp at any zoom) of each other, with
 * the clusters of neighbouring zoom levels computed ahead (PreCachingAlgorithmDecorator).
 */
public class DefaultClusterAlgorithm<T extends ClusterItem> extends PreCachingAlgorithmDecorator<T> {

    public DefaultClusterAlgorithm() {
        super(new NonHierarchicalDistanceBasedAlgorithm<T>());
    }
}
