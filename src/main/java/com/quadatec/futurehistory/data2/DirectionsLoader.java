/*
 * Requests route directions for a tour's sights in consecutive batches, one request at a time, and
 * hands all collected responses to the callback once every batch is done. The constructor builds
 * the batches and starts the chain. requestNext takes the first remaining batch and uses a cached
 * response for its URL if there is one; otherwise it asks the API and caches the reply, then calls
 * itself for the next batch. Results keep batch order because each request starts only after the
 * previous result has been added.
 */
package com.quadatec.futurehistory.data2;

import android.content.Context;
import android.util.Log;

import com.quadatec.futurehistory.FutureHistoryApplication;
import com.quadatec.futurehistory.content.Sight;
import com.quadatec.futurehistory.content.Tour;
import com.quadatec.futurehistory.maps.MapUtils;
import com.quadatec.futurehistory.support.BuildFlavor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DirectionsLoader {

    private final DirectionsCallback callback;
    private final List<JSONObject> results = new ArrayList<>();
    private final Context context;
    private final SightsManager manager;
    private ArrayList<List<Sight>> batches;

    public DirectionsLoader(Context context, DirectionsCallback callback, SightsManager manager, Tour tour) {
        this.context = context;
        this.callback = callback;
        this.manager = manager;
        List<Sight> sights = tour.getSights();
        int size = sights.size();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < size; i++) {
            builder.include(new LatLng(sights.get(i).latitude, sights.get(i).longitude));
        }
        LatLngBounds build = builder.build();
        // On the main flavor, a tour whose bounds MapUtils.isNearby rejects for 10000 builds no
        // batches, sends no request and never calls the callback.
        if (isAllowed() && !MapUtils.isNearby(build, 10000)) {
            return;
        }
        batches = new ArrayList();
        ArrayList arrayList = new ArrayList();
        // Batches hold up to ten sights, and each batch's last sight also starts the next, so
        // consecutive legs connect. Example: 15 sights give batches 0–9 and 9–14; with 10 sights
        // the last sight, left alone, makes no batch of its own.
        for (int i2 = 0; i2 < size; i2++) {
            if (arrayList.size() >= 9) {
                arrayList.add(sights.get(i2));
                batches.add(arrayList);
                arrayList = new ArrayList();
            }
            arrayList.add(sights.get(i2));
        }
        if (arrayList.size() > 1) {
            batches.add(arrayList);
        }
        requestNext(tour.getTravelMode());
    }

    private Boolean isAllowed() {
        return BuildFlavor.isMainFlavor();
    }

    private void requestNext(final Tour.TravelMode travelMode) {
        // An empty batch list ends the chain. A tour with only one sight makes no batch at all, so
        // it gets an empty result list right away.
        if (batches.size() == 0) {
            callback.onResults(results);
            return;
        }
        List<Sight> sights = batches.remove(0);
        Sight sight = sights.get(0);
        Sight sight2 = sights.get(sights.size() - 1);
        DirectionsUrlBuilder directionsUrlBuilder = new DirectionsUrlBuilder(context);
        directionsUrlBuilder.buildUriBetween(travelMode, sight, sight2);
        // The URL string built from the batch doubles as the cache key for its response.
        String uri = directionsUrlBuilder.buildUriWithWaypoints(sights).toString();

        final AppPreferences preferences = ((FutureHistoryApplication) context.getApplicationContext()).getSettings();
        String cachedContent = preferences.getCachedContent(uri);
        // Cached text that is not valid JSON is ignored, and the leg is requested from the network
        // instead.
        if (!cachedContent.isEmpty()) {
            try {
                results.add(new JSONObject(cachedContent));
                requestNext(travelMode);
                return;
            } catch (JSONException unused) {
            }
        }
        manager.getApi().requestJsonObject(uri, new ApiClient.JsonObjectCallback() {
            @Override
            public void onError(String str) {
            }

            @Override
            public void onResponse(JSONObject jsonObject) {
                // The reply is cached before the chain continues, so a later load of the same tour
                // reuses this leg without a request.
                preferences.cacheContent(uri, jsonObject.toString());
                Log.d("DIRECTIONS", jsonObject.toString());
                results.add(jsonObject);
                requestNext(travelMode);
            }

            @Override
            public void onNoConnection() {
            }
        });
    }

    public interface DirectionsCallback {
        void onResults(List<JSONObject> list);
    }
}
