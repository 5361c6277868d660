/*
 * Tracks the device position so distances can be shown. start stores a LocationManager and a
 * callback, then registers one listener for network updates and, where the device has it, GPS.
 * Each fix passes through isBetterLocation; a kept fix becomes lastLocation and triggers the
 * callback. computeDistance measures from the point set by setFixedLocation, or else from
 * lastLocation, into each RoutePoint. The static helpers cover the permission, the GPS settings
 * dialog and turning metres into text.
 */
package com.quadatec.futurehistory.support;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.content.RoutePoint;
import com.quadatec.futurehistory.content.Sight;
import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;
import java.util.List;

public class LocationHelper {
    // Time difference after which a location fix counts as significantly newer or older [ms]
    private static final long TWO_MINUTES = 1000 * 60 * 2;

    /**
     * context, minTime and minDistance are kept from start so that startUpdates can register again
     * later with the same values.
     */
    private Context context;
    private long minTime;
    private float minDistance;
    /**
     * manualLocation makes hasLocation true even without a fixed point; it is set from outside
     * this class.
     */
    public boolean manualLocation;

    private LatLng fixedLatLng;
    public Location lastLocation;
    private LocationManager locationManager;
    private LocationListener listener;
    private LocationCallback callback;
    /**
     * isListening stops startUpdates from registering twice and keeps stopUpdates from removing a
     * listener that was never added.
     */
    private boolean isListening;

    public interface LocationCallback {
        void onLocationChanged();
    }

    /**
     * The dialog cannot be cancelled by the back key or an outside tap. Yes opens the system
     * location settings and reports back under requestCode; No only closes the dialog.
     */
    public static AlertDialog buildGpsDialog(final Activity activity, final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.no_gps_alert_message));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.option_yes, (di, id) -> activity.startActivityForResult(
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode));
        builder.setNegativeButton(R.string.option_no, (dialog, id) -> dialog.cancel());
        return builder.create();
    }

    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * -1 means unknown and gives "". Above 10000, whole kilometres: 12345 / 1000 = 12 by integer
     * division. Above 1000, one decimal place: 1549 / 100 = 15, then / 10f = 1.5, so the value is
     * truncated, not rounded. 1000 and below are shown in metres.
     */
    public static String formatDistance(Context context, int distance) {
        DecimalFormat df = new DecimalFormat("##.#");
        Resources r = context.getResources();
        if (distance == -1) {
            return "";
        }
        if (distance > 10000) {
            return r.getString(R.string.distance_in_km, df.format((float) Math.round(distance / 1000)));
        }
        if (distance > 1000) {
            return r.getString(R.string.distance_in_km, df.format(Math.round(distance / 100) / 10f));
        }
        return r.getString(R.string.distance_in_m, distance);
    }

    /**
     * Time decides first: a fix more than two minutes newer wins, and one more than two minutes
     * older loses. Within that window, a more accurate fix wins, and a newer fix wins if it is not
     * less accurate. A newer but less accurate fix wins only from the same provider and when it is
     * at most 200 worse. For example, a fix 30 s newer at 150 against 20 has a delta of 130 and is
     * kept if the provider matches.
     */
    private boolean isBetterLocation(Location candidate, Location current) {
        // A new location is always better than no location
        if (current == null) {
            return true;
        }

        // If candidate is null, current is better
        if (candidate == null) {
            return false;
        }

        // Check whether the new location fix is newer or older
        long deltaTime = candidate.getTime() - current.getTime();
        boolean isSignificantlyNewer = deltaTime > TWO_MINUTES;
        boolean isSignificantlyOlder = deltaTime < -TWO_MINUTES;
        boolean isNewer = deltaTime > 0;
        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (candidate.getAccuracy() - current.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(candidate.getProvider(),
                current.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else return isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Two null providers count as the same provider.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    public static void requestLocationPermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                requestCode);
    }

    /**
     * A live fix in lastLocation alone does not make this true; only the fixed point or the manual
     * flag does.
     */
    public boolean hasLocation() {
        return fixedLatLng != null || manualLocation;
    }

    /**
     * Stores what startUpdates needs, builds the listener that feeds updateLocation, then
     * registers it through startUpdates.
     */
    public void start(LocationManager locationManager, final LocationCallback callback,
                      Context context, long minTime, float minDistance) {
        this.locationManager = locationManager;
        this.callback = callback;
        this.context = context;
        this.minTime = minTime;
        this.minDistance = minDistance;
        this.listener = new LocationListener() {
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }

            @Override
            public void onLocationChanged(Location location) {
                updateLocation(location);
            }
        };

        startUpdates();
    }

    /**
     * A rejected fix changes nothing and does not call the callback. start must have set callback
     * before the first accepted fix.
     */
    public void updateLocation(Location location) {
        if (!isBetterLocation(location, lastLocation)) {
            return;
        }
        this.lastLocation = location;
        callback.onLocationChanged();
    }

    public void setFixedLocation(LatLng location) {
        this.fixedLatLng = location;
    }

    public void startUpdates() {

        if (isListening) {
            return;
        }
        if (locationManager == null) {
            return;
        }
        // The network provider must exist and be enabled, and fine location must be granted. If
        // any of these fails, nothing is registered and isListening stays false, so a later call
        // can try again.
        if (!locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            return;
        }
        if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return;
        }
        if (!hasLocationPermission(context)) {
            return;
        }

        isListening = true;

        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                minTime, minDistance, listener);

        // GPS is added whenever the device has it, whether or not it is enabled.
        if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    minTime, minDistance, listener);
        }
    }

    public void stopUpdates() {

        if (isListening && locationManager != null) {
            isListening = false;
            // Without the permission, removeUpdates is skipped, but isListening is still cleared.
            if (hasLocationPermission(context)) {
                locationManager.removeUpdates(listener);
            }
        }
    }

    /**
     * A fixed point takes precedence over the live fix. With neither, routePoint is left
     * unchanged. The distance is stored in routePoint.distance, in metres and rounded.
     */
    public void computeDistance(RoutePoint routePoint) {
        LatLng latLng = fixedLatLng;
        if (latLng == null) {
            if (lastLocation == null) {
                return;
            }
            latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
        }

        // distanceBetween writes the distance in metres into results[0]; 152.6, for example, is
        // stored as 153.
        float[] results = new float[1];
        Location.distanceBetween(
                routePoint.latitude, routePoint.longitude,
                latLng.latitude, latLng.longitude,
                results);
        routePoint.distance = Math.round(results[0]);
    }

    public void computeDistances(List<Sight> sights) {
        if (sights == null) {
            return;
        }

        // Each sight is handled as a RoutePoint and updated in place; an empty list does nothing.
        for (RoutePoint routePoint: sights) {
            computeDistance(routePoint);
        }
    }
}
