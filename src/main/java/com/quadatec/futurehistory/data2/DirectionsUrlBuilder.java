package com.quadatec.futurehistory.data2;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.content.Sight;
import com.quadatec.futurehistory.content.Tour;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class DirectionsUrlBuilder {

	private Context context;
	private Uri.Builder builder;

	public DirectionsUrlBuilder(Context context) {
		this.context = context;
	}

	private Uri buildDirectionsUri(Tour.TravelMode travelMode, LatLng origin, LatLng destination) {
		String key = context.getString(R.string.google_directions_key);

		Uri.Builder builder = Uri.parse(TourUrls.host("https://maps.googleapis.com") + "/maps/api/directions/json").buildUpon();
		// Coordinates are written as "lat,lng" using the default text form of a double.
		builder.appendQueryParameter("origin", origin.latitude + "," + origin.longitude);
		builder.appendQueryParameter("destination", destination.latitude + "," + destination.longitude);
		builder.appendQueryParameter("mode", getTravelMode(travelMode));
		builder.appendQueryParameter("key", key);

		// The builder is kept so that buildUriWithWaypoints can extend it. One of the build
		// methods must run first, or builder is null.
		this.builder = builder;

		return builder.build();
	}

	private String getTravelMode(Tour.TravelMode travelMode) {
		// Any mode other than BY_BIKE, including null, becomes walking.
		return travelMode == Tour.TravelMode.BY_BIKE ? "bicycling" : "walking";
	}

	/**
	 * Adds the middle sights as the waypoints parameter to the builder
	 * set up by the last call of buildDirectionsUri.
	 */
	public Uri buildUriWithWaypoints(List<Sight> sortedSights) {
		// The first and last sights are the route's ends, so only the sights between them become
		// waypoints. For example, 4 sights give indices 1 and 2 as "lat,lng|lat,lng". Each call
		// appends another waypoints parameter.
		if (sortedSights.size() > 2) {
			List<String> waypoints = new ArrayList<>();

			int maxIndex = sortedSights.size() - 1;

			for (int i = 1; i < maxIndex; i++) {
				waypoints.add(sortedSights.get(i).latitude + "," + sortedSights.get(i).longitude);
			}
			String waypointsStr = TextUtils.join("|", waypoints);

			builder.appendQueryParameter("waypoints", waypointsStr);
		}

		return builder.build();
	}

	/**
	 * Builds directions from the user's location to a sight.
	 *
	 * @param travelMode  Walking, or biking.
	 * @param userLocation The user's current location.
	 * @param firstSight   The first sight for the tour.
	 * @return The URI that can be opened.
	 */
	public Uri buildUriFromLocation(Tour.TravelMode travelMode, Location userLocation, Sight firstSight) {
		return buildDirectionsUri(
			travelMode,
			new LatLng(userLocation.getLatitude(), userLocation.getLongitude()),
			new LatLng(firstSight.latitude, firstSight.longitude)
		);
	}

	public Uri buildUriBetween(Tour.TravelMode travelMode, Sight startSight, Sight endSight) {
		return buildDirectionsUri(
			travelMode,
			new LatLng(startSight.latitude, startSight.longitude),
			new LatLng(endSight.latitude, endSight.longitude)
		);
	}

}
