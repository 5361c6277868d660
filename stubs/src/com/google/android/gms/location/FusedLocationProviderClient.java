// Stand-in for play-services-location's FusedLocationProviderClient (the served client needs the
// Google Play services app, which nothing answers for under Robolectric): the one member the app
// calls, answered from the platform LocationManager (see LocationServices).
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.tasks.Task;

/**
 * An interface here; the library's is a class.
 */
public interface FusedLocationProviderClient {

    /** The most recent fix any provider has, or null when none has one. */
    Task<Location> getLastLocation();
}
