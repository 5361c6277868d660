package com.quadatec.futurehistory.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.z;

import com.quadatec.futurehistory.content.Sight;
import com.quadatec.futurehistory.content.SightCluster;
import com.quadatec.futurehistory.data2.SightsManager;
import com.quadatec.futurehistory.maps.SightMarkerItem;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the map's view mode, the selected sight and cluster, and the polygon, marker and route
 * lines drawn on the map.
 */
public class SightMapViewModel extends z {
    private final MutableLiveData<ViewMode> mode = new MutableLiveData<>();
    private final MutableLiveData<SightCluster> selectedClusters = new MutableLiveData<>();
    private final List<SightCluster> clusters = new ArrayList<>();
    private final List<Polyline> routeLines = new ArrayList<>();
    public boolean enabled = true;
    public boolean expanded = false;
    private Sight selectedPoint = null;
    private Polygon overlayPolygon;
    private Marker selectedMarker;
    private SightMarkerItem selectedItem;
    private LatLngBounds bounds;
    private boolean locked;

    /**
     * An empty SightCluster stands for "nothing selected", rather than null.
     */
    public SightMapViewModel() {
        mode.m(ViewMode.MAP);
        selectedClusters.m(new SightCluster());
    }

    public void setPolygon(Polygon polygon) {
        overlayPolygon = polygon;
    }

    /**
     * Deselects the current marker and resets the selection to an empty cluster.
     */
    public void clearSelection(e.b.f.a.a.a_2 googleMap) {
        applySelection(null, null, null, googleMap);
    }

    /**
     * Marker icons are updated first. The cluster is copied, so sights added to the original later
     * don't reach observers.
     */
    private void applySelection(SightCluster cluster, Sight sight, SightMarkerItem markerItem, e.b.f.a.a.a_2 googleMap) {
        updateSelectedItem(markerItem, googleMap);
        selectedPoint = sight;
        if (cluster != null) {
            SightCluster copy = cluster.copy();
            selectedClusters.m(copy);
        } else {
            selectedClusters.m(new SightCluster());
        }
    }

    public SightMarkerItem getSelectedItem() {
        return selectedItem;
    }

    /**
     * Keeps at most one marker flagged as selected: the old one is unflagged and redrawn before
     * the new one is flagged. Choosing the same item again does nothing.
     */
    private void updateSelectedItem(SightMarkerItem item, e.b.f.a.a.a_2 googleMap) {
        if (selectedItem != null) {
            if (selectedItem.equals(item)) {
                return;
            }

            selectedItem.selected = false;
            refreshMarkerIcon(selectedItem, googleMap);
            selectedItem = null;
        }

        boolean selected = item != null;
        if (selected) {
            selectedItem = item;
            item.selected = true;
            refreshMarkerIcon(item, googleMap);
        }
    }

    /**
     * Only the first marker whose position equals the item's position gets the new icon.
     */
    private void refreshMarkerIcon(SightMarkerItem item, e.b.f.a.a.a_2 googleMap) {
        for (Marker m : googleMap.g()) {
            if (item.getPosition().equals(m.getPosition())) {
                m.setIcon(item.createIcon());
                break;
            }
        }
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public Sight getSelectedPoint() {
        return selectedPoint;
    }

    public LiveData<SightCluster> getSelectedClusters() {
        return selectedClusters;
    }

    public SightCluster findClusterOf(Sight sight) {
        return SightCluster.findCluster(clusters, sight);
    }

    public LiveData<ViewMode> getMode() {
        return mode;
    }

    public void clearPolygon() {
        if (overlayPolygon != null) {
            overlayPolygon.remove();
            overlayPolygon = null;
        }
    }

    public boolean isExpanded() {
        return getMode().d() == SightMapViewModel.ViewMode.EXPANDED;
    }

    public boolean isGrid() {
        return getMode().d() == ViewMode.GRID;
    }

    public boolean isMap() {
        return getMode().d() == ViewMode.MAP;
    }

    public void clearRouteLines() {
        for (int i = 0; i < routeLines.size(); i++) {
            Polyline line = routeLines.get(i);
            line.remove();
        }
        routeLines.clear();
    }

    public void clearMarker() {
        if (selectedMarker != null) {
            selectedMarker.remove();
            selectedMarker = null;
        }
    }

    /**
     * Ignored while locked. Tapping a selected item clears the selection. Otherwise the first
     * sight of its cluster becomes the selected point. Always returns true, even when locked.
     */
    public boolean onItemSelected(SightsManager sightsManager, SightMarkerItem item, e.b.f.a.a.a_2 googleMap) {
        if (locked) {
            return true;
        }

        if (item.selected) {
            clearSelection(googleMap);
        } else {
            SightCluster sightCluster = sightsManager.clusterOfMarker(item);
            // A marker without a cluster leaves the selection unchanged. A cluster passed on must
            // hold at least one sight.
            if (sightCluster != null) {
                applySelection(sightCluster, sightCluster.getPoints().get(0), item, googleMap);
            }
        }

        return true;
    }

    public void onPointSelected(SightsManager sightsManager, Sight point, e.b.f.a.a.a_2 googleMap) {
        if (locked) {
            return;
        }

        // Passing null, or the same object that is already selected, does nothing.
        if (point != selectedPoint && point != null) {
            applySelection(findClusterOf(point), point, sightsManager.markers.get(point.getId()), googleMap);
        }
    }

    /**
     * Draws one line per response, taken from the overview polyline of its first route.
     */
    public void drawRoutes(GoogleMap googleMap, List<JSONObject> routes, int selectedRouteColor, float selectedRouteWidth) {
        for (JSONObject selectedRoute : routes) {
            String points = "";
            try {
                points = selectedRoute
                        .getJSONArray("routes").getJSONObject(0)
                        .getJSONObject("overview_polyline").getString("points");
            } catch (JSONException e) {
                // On a malformed response, points stays empty and is still decoded and drawn.
                e.printStackTrace();
            }
            List<LatLng> selectedRoutePoints = e.b.f.a.b_2.a(points.trim());
            Polyline line = googleMap.addPolyline(new PolylineOptions()
                    .addAll(selectedRoutePoints)
                    .color(selectedRouteColor)
                    .width(selectedRouteWidth));
            // Each line is kept so that clearRouteLines can remove it from the map.
            this.routeLines.add(line);
        }
    }

    public void setBounds(LatLngBounds bounds) {
        this.bounds = bounds;
    }

    public void setLocked(boolean b) {
        this.locked = b;
    }

    /**
     * The previous marker is removed from the map first, so only one is kept.
     */
    public void setMarker(Marker marker) {
        clearMarker();
        selectedMarker = marker;
    }

    /**
     * Copies the references, so later changes to the caller's list don't affect findClusterOf.
     */
    public void setClusters(List<SightCluster> sightClusters) {
        clusters.clear();
        clusters.addAll(sightClusters);
    }

    /**
     * expanded becomes true only when EXPANDED is requested while the mode is already EXPANDED.
     * Every other call makes it false. The mode is written only when it differs.
     */
    public void setMode(ViewMode mode) {
        expanded = this.mode.d() == mode && mode == ViewMode.EXPANDED;
        if (this.mode.d() != mode) {
            this.mode.m(mode);
        }
    }

    public enum ViewMode {
        MAP, EXPANDED, GRID
    }


}
