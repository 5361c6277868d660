/*
 * Each call asks ConnectivityManager for the active network and keeps nothing, so the result can
 * change between calls.
 */
package network.connectivity.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The app's one online check.
 */
public final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    /**
     * True when the active network is connected or connecting; false without one.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null when the service is unavailable, and that case counts
        // as offline.
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }
}
