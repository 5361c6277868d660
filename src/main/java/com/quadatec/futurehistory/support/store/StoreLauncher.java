/*
 * Builds a view intent for the running app's package name on the store's market scheme. When no
 * installed app can handle that scheme, the same listing is opened as a web page instead.
 */
package com.quadatec.futurehistory.support.store;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens this app's page in the Play Store, or in the browser when no store app is installed.
 */
public final class StoreLauncher {

    private StoreLauncher() {
    }

    public static void openStore(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            // The package name comes from the activity, so both intents point at the listing of
            // whichever package is running.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
