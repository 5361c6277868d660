/*
 * Routes an incoming link to the right screen after ending any active sight session. A URL that
 * contains "tour_id" opens the start screen for that tour, one that contains "/node/" opens the
 * node whose number is the last path segment, and any other URL opens in the web view, titled with
 * its last segment. Any failure while parsing or routing falls back to the offline home screen.
 */
package com.quadatec.futurehistory.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.quadatec.futurehistory.R;

public class DynamicLinkActivity extends BaseActivity {

    private void openNode(int nodeId) {
        final Intent intent = new Intent(this, LinkToNodeActivity.class);
        intent.putExtra("nodeId", nodeId);
        startActivity(intent);
    }

    private void openTour(String tourId) {
        openStartScreen(Integer.valueOf(tourId));
    }

    private void openHome() {
        Intent intent = TourToolbarActivity.createOfflineIntent(this, false);
        startActivity(intent);
    }

    private void openStartScreen(int tourGid) {
        Intent intent = StartActivity.createIntentForTour(this, tourGid);
        startActivity(intent);
    }

    private void openWebPage(String name, String urlPath) {
        startActivity(WebviewActivity.createUrlIntent(this, name, urlPath));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start);

        // The active session is ended and cleared first so the linked content does not run inside
        // it.
        if (getSightsManager().activeSession != null) {
            getSightsManager().activeSession.end();
            getSightsManager().clearSession();
        }

        try {
            if (getIntent().getData() != null) {
                final Uri originalData = getIntent().getData();
                final String urlPath = originalData.toString();
                final String[] tokens = urlPath.split("/");
                if (urlPath.contains("tour_id")) {
                    final String tourId = originalData.getQueryParameter("tour_id");
                    openTour(tourId);
                } else if (urlPath.contains("/node/")) {
                    // split drops trailing empty strings, so both ".../node/123" and
                    // ".../node/123/" yield "123".
                    final String nodeId = tokens[tokens.length - 1];
                    openNode(Integer.valueOf(nodeId));
                } else {
                    final String name = tokens.length > 0 ? tokens[tokens.length - 1] : "";
                    openWebPage(name, urlPath);
                }
            }

        } catch (Exception e) {
            openHome();
        }

    }
}
