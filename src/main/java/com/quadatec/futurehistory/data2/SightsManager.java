/*
 * Keeps the app's sights in one shared instance: every sight loaded so far by id, the visible
 * subset, the filtered and sorted list shown to the user, and clusters of sights on nearly the
 * same spot. init must run once before loading, since it sets the store, API, filter, sorter and
 * statistics. After a bounds request, loadSights stores each sight, recomputes the visible subset,
 * updates distances and reapplies the filter, which re-sorts and re-clusters when the list
 * changed. It then passes a copy of all stored sights to the listener. Choosing a tour replaces
 * filtering and sorting with the tour's own sight list.
 */
package com.quadatec.futurehistory.data2;

import android.util.SparseArray;

import com.quadatec.futurehistory.content.Sight;
import com.quadatec.futurehistory.content.SightCluster;
import com.quadatec.futurehistory.content.Tour;
import com.quadatec.futurehistory.data.TourPurchaseManager;
import com.quadatec.futurehistory.mapping.SightMapper;
import com.quadatec.futurehistory.maps.SelectedPlace;
import com.quadatec.futurehistory.maps.SightMarkerItem;
import com.quadatec.futurehistory.support.LocationHelper;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SightsManager {

    private static SightsManager instance;
    /**
     * Marker items keyed by sight id; indexOfCluster looks them up through each clustered sight's
     * id.
     */
    public SparseArray<SightMarkerItem> markers = new SparseArray<>();
    public List<Sight> sights = new ArrayList<>(); // filtered and sorted
    public List<SightCluster> clusters = new ArrayList<>();
    public boolean filterChanged;
    public SightFilter filter;
    public String selectedPlaceName = "";
    public LocationHelper locationHelper;
    private boolean initialized;
    private FutureHistoryApi api;
    private AppPreferences storage;
    private SightStatistics stats;
    private SightsListener listener;
    private LoadCallback loadCallback;
    private Tour sightSet;
    private SightComparator sorter;
    private TourPurchaseManager purchaseManager;
    /**
     * Every sight stored so far, keyed by id; storing a sight whose id is already present replaces
     * the older one.
     */
    private HashMap<Integer, Sight> sightsById = new HashMap<>();
    /**
     * Sights inside the last bounds given to updateVisible that need no tour SKU or have one
     * purchased. The counts and statistics below work on this list, not on the filtered one.
     */
    private List<Sight> visibleSights = new ArrayList<>();

    public SightsManager(SightsGuard guard) {
        if (guard == null) {
            throw new RuntimeException("SightsManager is a Singleton, use SightsManager.getInstance()!");
        }
    }

    public static SightsManager getInstance() {
        if (instance == null) {
            synchronized (SightsManager.class) {
                if (instance == null) {
                    instance = new SightsManager(new SightsGuard());
                }
            }
        }
        return instance;
    }

    /**
     * Runs once; later calls are ignored even with different arguments. A sorter or purchaseManager
     * already present is kept.
     */
    public void init(AppPreferences appPreferences, FutureHistoryApi fvApi) {
        if (initialized) {
            return;
        }
        initialized = true;
        storage = appPreferences;
        api = fvApi;
        filter = new SightFilter();
        if (sorter == null) {
            sorter = new SightComparator();
        }
        if (purchaseManager == null) {
            purchaseManager = TourPurchaseManager.INSTANCE;
        }
        stats = SightStatistics.INSTANCE;
    }

    /**
     * A cached detail answers at once without a request. Otherwise the API result is mapped,
     * stored and reported to the callback, and a missing connection is reported as a cancel.
     */
    public void loadSight(final int sightId, final LoadCallback callback) {
        loadCallback = callback;
        final JSONObject cachedSight = storage.getSightDetail(sightId);
        if (cachedSight != null) {
            Sight sight = new SightMapper().map(cachedSight);
            storeSight(sight);
            loadCallback.onSuccess();
            return;
        }
        api.getSightById(sightId, new ApiClient.JsonObjectCallback() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Sight mapObject = new SightMapper().map(jsonObject);
                storeSight(mapObject);
                callback.onSuccess();
            }

            @Override
            public void onError(String str) {
                callback.onError();
            }

            @Override
            public void onNoConnection() {
                callback.onCancel();
            }
        });
    }

    /**
     * Sights are requested for fetchBounds, but visibility is decided with visibleBounds.
     */
    public void loadSights(final LatLngBounds visibleBounds, final LatLngBounds fetchBounds) {
        api.getSightsInBounds(fetchBounds, new ApiClient.JsonArrayCallback() {
            @Override
            public void onResponse(JSONArray jsonArray) {
                // Every item is stored before visibility is recomputed, so newly fetched sights
                // count; an item that fails to parse is skipped.
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        storeSight(new SightMapper().map(jsonArray.getJSONObject(i)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                updateVisible(visibleBounds);
                LocationHelper locationHelper = SightsManager.this.locationHelper;
                // Distances are computed only when a helper is attached and already has a
                // location.
                if (locationHelper != null && locationHelper.hasLocation()) {
                    locationHelper.computeDistances(visibleSights);
                }
                reapplyFilter();
                // notifySights sends copySights, so the listener gets all stored sights, not only
                // the visible or filtered ones.
                notifySights();
            }

            @Override
            public void onError(String str) {
                notifyError(str);
            }

            @Override
            public void onNoConnection() {
                notifyFinished();
            }
        });
    }

    /**
     * With a tour set, the tour's own sight order replaces the list instead of a sort. onSorted
     * fires only when notify is true and the order or content actually changed; an empty list
     * returns before either happens.
     */
    public void sortSights(boolean notify) {
        if (sights.size() == 0) {
            return;
        }
        List<Sight> arrayList = new ArrayList<>(sights);
        if (sightSet != null) {
            sights.clear();
            sights.addAll(sightSet.getSights());
        } else {
            Collections.sort(sights, sorter);
        }
        boolean changed = !arrayList.equals(sights);
        if (listener != null && changed && notify) {
            listener.onSorted();
        }
    }

    /**
     * Greedy clustering: each sight still in the working copy starts a cluster and takes every
     * later sight within 3.0E-5 degrees of latitude and 6.5E-5 of longitude of that first sight.
     * Example: A at (0, 0), B at (0.00002, 0.00005) and C at (0.00004, 0) give clusters {A, B} and
     * {C}, because C is compared with A, not with B.
     */
    private void rebuildClusters() {
        clusters.clear();
        List<Sight> arrayList = new ArrayList<>(sights);
        for (int i = 0; i < arrayList.size(); i++) {
            SightCluster cluster = new SightCluster();
            Sight sight = arrayList.get(i);
            cluster.setPosition(new LatLng(sight.latitude, sight.longitude));
            cluster.addPoint(sight);
            for (int i2 = i + 1; i2 < arrayList.size(); i2++) {
                Sight sight2 = arrayList.get(i2);
                if (Math.abs(sight2.latitude - sight.latitude) < 3.0E-5d && Math.abs(sight2.longitude - sight.longitude) < 6.5E-5d) {
                    cluster.addPoint(sight2);
                    // Removing the absorbed sight keeps it out of later clusters, and the
                    // decrement keeps the loop on the index the next sight slid into.
                    arrayList.remove(i2);
                    i2--;
                }
            }
            clusters.add(cluster);
        }
    }

    /**
     * Returns the index of the first cluster holding a sight whose registered marker equals the
     * given one, or -1 when no cluster holds it.
     */
    private int indexOfCluster(SightMarkerItem markerInCluster, List<SightCluster> list) {
        for (int i = 0; i < list.size(); i++) {
            for (Sight sight : list.get(i).getPoints()) {
                if (markerInCluster.equals(markers.get(sight.getId()))) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void notifySights() {
        SightsListener sightsListener = listener;
        if (sightsListener != null) {
            sightsListener.onSights(copySights());
        }
    }

    private void notifyFinished() {
        SightsListener sightsListener = listener;
        if (sightsListener != null) {
            sightsListener.onCancel();
        }
    }

    private void notifyError(String str) {
        SightsListener sightsListener = listener;
        if (sightsListener != null) {
            sightsListener.onError(str);
        }
    }

    private void storeSelection(int i) {
        storage.setFixedTourId(i);
    }

    /**
     * A null tour only records -1 as the stored tour id and leaves the current list as it is until
     * the next filter run.
     */
    public void setTour(Tour tour) {
        sightSet = tour;
        if (sightSet != null) {
            storeSelection(tour.getId());
            reapplyFilter();
            return;
        }
        storeSelection(-1);
    }

    public void setSelection(SelectedPlace selectedPlace) {
        selectedPlaceName = selectedPlace.getName();
        LocationHelper locationHelper = this.locationHelper;
        if (locationHelper != null) {
            locationHelper.setFixedLocation(selectedPlace.getLatLng());
        }
    }

    public void setLoadCallback(LoadCallback callback) {
        loadCallback = callback;
    }

    public void setSortMode(SightComparator.SortOrder sortOrder) {
        // Choosing the current order again does nothing; otherwise the list is re-sorted and the
        // listener is told if the order changed.
        if (sortOrder == sorter.sortOrder) {
            return;
        }
        sorter.sortOrder = sortOrder;
        sortSights(true);
    }

    public void setListener(SightsListener sightsListener) {
        listener = sightsListener;
    }

    public void setFilter(SightFilter sightFilter) {
        // The manager's own filter object is updated from the argument rather than replaced, and
        // filterChanged is set even when the list did not change.
        filter.copyFrom(sightFilter);
        reapplyFilter();
        filterChanged = true;
    }

    public void storeSight(Sight sight) {
        sightsById.put(sight.getId(), sight);
    }

    private boolean isAnySkuPurchased(List<String> list) {
        for (String str : list) {
            if (purchaseManager.isSkuPurchased(str)) {
                return true;
            }
        }
        return false;
    }

    public boolean reapplyFilter() {
        return applyFilter(filter);
    }

    /**
     * With a tour set, the filter is ignored and the list becomes the tour's sights. Otherwise a
     * visible sight passes when it has an overlay image if one is required, has audio in its own
     * language if that is required, and matches the filter.
     */
    public boolean applyFilter(final SightFilter sightFilter) {
        List<Sight> arrayList = new ArrayList<>(sights);
        sights.clear();
        boolean changed = false;
        if (sightSet != null) {
            sights.addAll(sightSet.getSights());
        } else {
            for (int i = 0; i < visibleSights.size(); i++) {
                Sight sight = visibleSights.get(i);
                String languageFor = languageFor(sight);
                if ((!sightFilter.withOverlayImage || sight.hasOverlayImage())
                        && (!sightFilter.withAudio || sight.hasAudio(languageFor))
                        && sightFilter.matches(sight, languageFor)) {
                    sights.add(sight);
                }
            }
        }
        // The list counts as changed when its size differs or it holds a sight the old list
        // lacked. The same sights in a new order count as unchanged, so no re-sort or re-cluster
        // happens.
        if (arrayList.size() != sights.size()) {
            changed = true;
        } else {
            Iterator<Sight> it = sights.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                Sight sight2 = it.next();
                if (!arrayList.contains(sight2)) {
                    changed = true;
                    break;
                }
            }
        }
        if (changed) {
            // Sorting here passes false, so applying a filter never triggers onSorted.
            sortSights(false);
            rebuildClusters();
        }
        return changed;
    }

    /**
     * The tour's language wins when a tour is set. Otherwise the stored language is used if the
     * sight has a title in it, then "en" if it has one there, and last the sight's source
     * language. Example: stored language "de" with titles only in "en" gives "en".
     */
    public String languageFor(Sight sight) {
        Tour tour = sightSet;
        if (tour != null) {
            return tour.getLanguage();
        }
        String language = storage.getLanguage();
        if (sight.hasTitle(language)) {
            return language;
        }
        if (sight.hasTitle("en")) {
            return "en";
        }
        return sight.getSourceLanguage();
    }

    /**
     * Rebuilds the visible list from all stored sights. A sight stays when the bounds contain it
     * and it either needs no SKU or has any of its SKUs purchased. The return value compares the
     * old and new lists in order.
     */
    public boolean updateVisible(LatLngBounds latLngBounds) {
        List<Sight> arrayList = new ArrayList<>(visibleSights);
        visibleSights.clear();
        for (int i = 0; i < sightsById.size(); i++) {
            // copySights builds a fresh list from the map on each pass; the map does not change
            // inside this loop, so index i walks through every stored sight once.
            Sight sight = copySights().get(i);
            LatLng latLng = new LatLng(sight.latitude, sight.longitude);
            if (latLngBounds.contains(latLng) && (sight.getTourSkus().isEmpty() || isAnySkuPurchased(sight.getTourSkus()))) {
                visibleSights.add(sight);
            }
        }
        return !arrayList.equals(visibleSights);
    }

    public void clearPlace() {
        selectedPlaceName = "";
        LocationHelper locationHelper = this.locationHelper;
        if (locationHelper != null) {
            locationHelper.setFixedLocation(null);
        }
    }

    /**
     * Authors required by the filter are added with 0 so they appear even when no visible sight
     * has them.
     */
    public HashMap<String, Integer> countByAuthor() {
        // Example: visible sights by authors "x", "x" and "y", with "z" required by the filter,
        // give x=2, y=1, z=0.
        HashMap<String, Integer> hashMap = new HashMap<>();
        for (int i = 0; i < visibleSights.size(); i++) {
            String str = visibleSights.get(i).getUserName();
            if (hashMap.containsKey(str)) {
                hashMap.put(str, Integer.valueOf(hashMap.get(str).intValue() + 1));
            } else {
                hashMap.put(str, 1);
            }
        }
        for (String next : filter.requiredAuthors) {
            if (!hashMap.containsKey(next)) {
                hashMap.put(next, 0);
            }
        }
        return hashMap;
    }

    /**
     * Each category of each visible sight adds one, so a sight in categories 1 and 4 counts toward
     * both.
     */
    public HashMap<Integer, Integer> countByCategory() {
        HashMap<Integer, Integer> hashMap = new HashMap<>();
        for (int i = 0; i < visibleSights.size(); i++) {
            int size = visibleSights.get(i).getCategories().size();
            for (int i2 = 0; i2 < size; i2++) {
                int intValue = visibleSights.get(i).getCategories().get(i2).intValue();
                if (hashMap.containsKey(Integer.valueOf(intValue))) {
                    hashMap.put(Integer.valueOf(intValue), Integer.valueOf(hashMap.get(Integer.valueOf(intValue)).intValue() + 1));
                } else {
                    hashMap.put(Integer.valueOf(intValue), 1);
                }
            }
        }
        return hashMap;
    }

    /**
     * Audio is checked in the language languageFor picks for each sight, so a tour's language
     * overrides the stored one.
     */
    public int countWithAudio() {
        int i = 0;
        for (int i2 = 0; i2 < visibleSights.size(); i2++) {
            Sight sight = visibleSights.get(i2);
            if (sight.hasAudio(languageFor(sight))) {
                i++;
            }
        }
        return i;
    }

    public int countWithOverlayImage() {
        return stats.countWithOverlayImage(visibleSights);
    }

    public int earliestYear() {
        return stats.earliestYear(visibleSights);
    }

    public int latestYear() {
        return stats.latestYear(visibleSights);
    }

    /**
     * Counts visible sights before any filtering.
     */
    public int countAll() {
        return visibleSights.size();
    }

    public int countWithVideo() {
        int i = 0;
        for (int i2 = 0; i2 < visibleSights.size(); i2++) {
            Sight sight = visibleSights.get(i2);
            if (sight.hasVideo(languageFor(sight))) {
                i++;
            }
        }
        return i;
    }

    /**
     * Null when the marker belongs to no current cluster.
     */
    public SightCluster clusterOfMarker(SightMarkerItem markerInCluster) {
        int indexOfCluster = indexOfCluster(markerInCluster, clusters);
        if (indexOfCluster != -1) {
            return clusters.get(indexOfCluster);
        }
        return null;
    }

    public Sight sightById(int i) {
        return sightsById.get(i);
    }

    public SightCluster clusterOf(Sight sight) {
        return SightCluster.findCluster(clusters, sight);
    }

    /**
     * A snapshot of all stored sights in map order; changing the returned list leaves the map
     * untouched.
     */
    public List<Sight> copySights() {
        return new ArrayList<>(sightsById.values());
    }

    public FutureHistoryApi getApi() {
        return api;
    }

    /**
     * The place selection a deep link replaces; null while none is running (nothing in the app
     * starts one yet).
     */
    public Session activeSession;

    /**
     * Drops the session reference without ending it, so the selected place and its fixed location
     * remain.
     */
    public void clearSession() {
        activeSession = null;
    }

    /**
     * A running selection on the sights: ending it drops the selected place and its fixed location.
     */
    public class Session {
        /**
         * Clears the place name and fixed location on the enclosing manager.
         */
        public void end() {
            clearPlace();
        }
    }

    private static class SightsGuard {
    }

    public interface LoadCallback {
        void onError();

        void onSuccess();

        void onCancel();
    }

    public interface SightsListener {
        void onError(String str);

        void onCancel();

        void onSights(List<Sight> list);

        void onSorted();
    }
}
