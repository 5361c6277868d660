// Stand-in for play-services-location's LocationServices (the served client needs the Google Play
// services app): a fused client whose last location is the newest last-known fix of the platform
// LocationManager's providers.
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.TaskCompletionSource;

public class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        final LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return () -> {
            TaskCompletionSource<Location> source = new TaskCompletionSource<>();
            try {
                source.setResult(newestFix(manager));
            } catch (SecurityException e) {
                // Without the location permission the task fails, as the real client's does.
                source.setException(e);
            }
            return source.getTask();
        };
    }

    private static Location newestFix(LocationManager manager) {
        Location newest = null;
        if (manager == null) {
            return null;
        }
        // Unlike the library's fused estimate, this returns the newest last-known fix over every
        // platform provider, including disabled ones.
        for (String provider : manager.getAllProviders()) {
            Location fix = manager.getLastKnownLocation(provider);
            if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
                newest = fix;
            }
        }
        return newest;
    }
}
