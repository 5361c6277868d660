/*
 * Builds the sight and taxonomy endpoint URLs on TourUrls.host and sends them through the
 * inherited JSON request methods, so the connectivity check, retries and error reporting all come
 * from ApiClient.
 */
package com.quadatec.futurehistory.data2;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLngBounds;

public class FutureHistoryApi extends ApiClient {

	public FutureHistoryApi(Context context) {
		super(context);
	}


	/**
	 * Loads the sights inside the given bounds, passed as west,south,east,north.
	 */
	void getSightsInBounds(LatLngBounds bounds, JsonArrayCallback callback) {
		if (bounds != null) {
			// Longitude comes before latitude in each corner: SW (52.5, 13.3) and NE (52.6, 13.5)
			// give bounds=13.3,52.5,13.5,52.6.
			requestJsonArray(TourUrls.host("https://www.sights-backend.example") + "/api/1_0/sight/bbox?bounds=" +
									bounds.southwest.longitude + "," +
									bounds.southwest.latitude + "," +
									bounds.northeast.longitude + "," +
									bounds.northeast.latitude
				, callback);
		} else {
			// With null bounds, only a log line is written and the callback is not called.
			Log.e("FutureApi", "bbox is NULL");
		}
	}

	/**
	 * Loads a single sight by its id.
	 */
	void getSightById(int sightId, JsonObjectCallback callback) {
		requestJsonObject(TourUrls.host("https://www.sights-backend.example") + "/api/1_0/sight/single?id=" + sightId, callback);
	}

	/**
	 * Loads the taxonomy list.
	 */
	void getTourTaxonomy(JsonArrayCallback callback) {
		requestJsonArray(TourUrls.host("https://www.sights-backend.example") + "/api/1_0/fh_view_taxonomy.json", callback);
	}
}
