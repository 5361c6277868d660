/*
 * Holds the map screen's state: the view mode and the selected cluster as LiveData, the grid
 * clusters, and handles to map objects it must later remove. Marker clicks and point selections go
 * through applySelection, which first updates the selected flag and icon of the marker items, then
 * the selected point, and then publishes a copy of the chosen cluster. While setCameraMoving(true)
 * is in effect, selection calls are ignored. Drawn routes, the overlay polygon and the place
 * marker are each removed from the map through their own method.
 */
package com.quadatec.futurehistory.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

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
import com.google.maps.android.PolyUtil;
import com.google.maps.android.collections.MarkerManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SightMapViewModel extends ViewModel {
    private final MutableLiveData<ViewMode> mode = new MutableLiveData<>();
    /**
     * Never holds null: the constructor and every deselection store an empty cluster instead.
     */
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
    /**
     * True while the camera moves; set by setCameraMoving.
     */
    private boolean locked;

    public SightMapViewModel() {
        mode.setValue(ViewMode.MAP);
        selectedClusters.setValue(new SightCluster());
    }

    public void setPolygon(Polygon polygon) {
        overlayPolygon = polygon;
    }

    public void deselect(MarkerManager.Collection googleMap) {
        applySelection(null, null, null, googleMap);
    }

    private void applySelection(SightCluster cluster, Sight sight, SightMarkerItem markerItem, MarkerManager.Collection googleMap) {
        updateSelectedItem(markerItem, googleMap);
        selectedPoint = sight;
        if (cluster != null) {
            SightCluster copy = cluster.copy();
            // A copy is published, so observers keep a snapshot that later addPoint calls on the
            // original cannot change.
            selectedClusters.setValue(copy);
        } else {
            selectedClusters.setValue(new SightCluster());
        }
    }

    public SightMarkerItem getSelectedMarker() {
        return selectedItem;
    }

    private void updateSelectedItem(SightMarkerItem item, MarkerManager.Collection googleMap) {
        if (selectedItem != null) {
            // Re-selecting the current item leaves everything as it is. SightMarkerItem does not
            // override equals, so this compares references.
            if (selectedItem.equals(item)) {
                return;
            }

            // The old item is unflagged and redrawn before the new one is flagged: switching from
            // A to B redraws A as plain, then B as selected.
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

    private void refreshMarkerIcon(SightMarkerItem item, MarkerManager.Collection googleMap) {
        // Markers are matched by position, and only the first match is updated; when nothing
        // matches, nothing is redrawn.
        for (Marker m : googleMap.getMarkers()) {
            if (item.getPosition().equals(m.getPosition())) {
                m.setIcon(item.createIcon());
                break;
            }
        }
    }

    public LatLngBounds getQueryBounds() {
        return bounds;
    }

    public Sight getSelectedPoint() {
        return selectedPoint;
    }

    public LiveData<SightCluster> getSelectedClusters() {
        return selectedClusters;
    }

    public SightCluster getGridCluster(Sight sight) {
        return SightCluster.findCluster(clusters, sight);
    }

    public LiveData<ViewMode> getMode() {
        return mode;
    }

    public void removePolygon() {
        if (overlayPolygon != null) {
            overlayPolygon.remove();
            overlayPolygon = null;
        }
    }

    public boolean isExpanded() {
        return getMode().getValue() == SightMapViewModel.ViewMode.EXPANDED;
    }

    public boolean isGrid() {
        return getMode().getValue() == ViewMode.GRID;
    }

    public boolean isMap() {
        return getMode().getValue() == ViewMode.MAP;
    }

    public void clearRoute() {
        // Each line is taken off the map before the list is emptied, so a later call does not
        // remove it again.
        for (int i = 0; i < routeLines.size(); i++) {
            Polyline line = routeLines.get(i);
            line.remove();
        }
        routeLines.clear();
    }

    public void removePlaceMarker() {
        if (selectedMarker != null) {
            selectedMarker.remove();
            selectedMarker = null;
        }
    }

    public boolean onMarkerClick(SightsManager sightsManager, SightMarkerItem item, MarkerManager.Collection googleMap) {
        // Returning true, even while locked, consumes the click, so the map's default marker
        // handling does not run.
        if (locked) {
            return true;
        }

        if (item.selected) {
            deselect(googleMap);
        } else {
            SightCluster sightCluster = sightsManager.clusterOfMarker(item);
            if (sightCluster != null) {
                // The cluster's first sight becomes the selected point. When the manager finds no
                // cluster, the selection stays unchanged.
                applySelection(sightCluster, sightCluster.getPoints().get(0), item, googleMap);
            }
        }

        return true;
    }

    public void select(SightsManager sightsManager, Sight point, MarkerManager.Collection googleMap) {
        if (locked) {
            return;
        }

        // This compares references, so passing the already selected point again, or passing null,
        // does nothing.
        if (point != selectedPoint && point != null) {
            // getGridCluster may find no cluster, in which case an empty cluster is published.
            applySelection(getGridCluster(point), point, sightsManager.markers.get(point.getId()), googleMap);
        }
    }

    public void drawRoutes(GoogleMap googleMap, List<JSONObject> routes, int selectedRouteColor, float selectedRouteWidth) {
        for (JSONObject selectedRoute : routes) {
            String points = "";
            try {
                // Only the first route's overview polyline is read; PolyUtil decodes its encoded
                // points into coordinates.
                points = selectedRoute
                        .getJSONArray("routes").getJSONObject(0)
                        .getJSONObject("overview_polyline").getString("points");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            List<LatLng> selectedRoutePoints = PolyUtil.decode(points.trim());
            Polyline line = googleMap.addPolyline(new PolylineOptions()
                    .addAll(selectedRoutePoints)
                    .color(selectedRouteColor)
                    .width(selectedRouteWidth));
            // Each line is kept so that clearRoute can remove it from the map.
            this.routeLines.add(line);
        }
    }

    public void setQueryBounds(LatLngBounds bounds) {
        this.bounds = bounds;
    }

    public void setCameraMoving(boolean b) {
        this.locked = b;
    }

    public void setPlaceMarker(Marker marker) {
        // The previous place marker is removed from the map first, so at most one is shown.
        removePlaceMarker();
        selectedMarker = marker;
    }

    /**
     * Copies the references, so later changes to the caller's list don't affect getGridCluster.
     */
    public void setClusters(List<SightCluster> sightClusters) {
        clusters.clear();
        clusters.addAll(sightClusters);
    }

    public void setMode(ViewMode mode) {
        // expanded is true only when EXPANDED is set while the mode is already EXPANDED: going
        // from MAP to EXPANDED gives false, and setting EXPANDED again gives true.
        expanded = this.mode.getValue() == mode && mode == ViewMode.EXPANDED;
        // Setting the mode it already has skips setValue, so observers are not notified again.
        if (this.mode.getValue() != mode) {
            this.mode.setValue(mode);
        }
    }

    public enum ViewMode {
        MAP, EXPANDED, GRID
    }


}
