// Stand-in for the Places SDK (not served): com.google.android.libraries.places.api.Places.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

/** Start-up of the Places stand-in. The key is kept but never sent anywhere: places come from Geocoder. */
public final class Places {
    private static volatile Context applicationContext;
    private static volatile String apiKey;

    private Places() {
    }

    public static void initialize(Context context, String apiKey) {
        if (context == null) {
            throw new NullPointerException("context must not be null");
        }
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Places.apiKey = apiKey;
    }

    public static boolean isInitialized() {
        return applicationContext != null;
    }

    public static PlacesClient createClient(Context context) {
        if (!isInitialized()) {
            throw new IllegalStateException("Places must be initialized first.");
        }
        return new PlacesClient() {
        };
    }
}
