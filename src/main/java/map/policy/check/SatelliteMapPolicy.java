/*
 * Holds no state: each call asks ConnectivityChecker again, so a network that is still connecting
 * already allows the satellite map.
 */
package map.policy.check;

import android.content.Context;

import network.connectivity.util.ConnectivityChecker;

/**
 * Decides whether the satellite (hybrid) map may be shown: its imagery is only served online.
 */
public final class SatelliteMapPolicy {

    private SatelliteMapPolicy() {
    }

    public static boolean isAllowed(Context context) {
        return ConnectivityChecker.isOnline(context);
    }
}
