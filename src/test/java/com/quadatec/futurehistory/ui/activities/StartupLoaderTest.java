/*
 * Runs StartActivity's startup load against the stub backend and checks that it ends by opening
 * the map screen. One test makes a full online start, one makes an offline start from the cache an
 * earlier online run left behind, and one makes the backend fail and then recover. Each test gets
 * its own backend from the @Before method and stops it in the @After method. Waits on the started
 * activity are bounded by a timeout, so a load that never finishes fails the test instead of
 * hanging it.
 */
package com.quadatec.futurehistory.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.quadatec.futurehistory.FutureHistoryApplication;
import com.quadatec.futurehistory.Host;
import com.quadatec.futurehistory.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.BackendServer;

/**
 * StartActivity loads the taxonomy, the purchase inventory and the tours, online, offline and after
 * a server error, then opens the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupLoaderTest {

    /**
     * The application that Host.startBackend returns; tests read its sights manager and
     * connectivity service from it.
     */
    private FutureHistoryApplication app;

    @Before
    public void startBackend() {
        app = Host.startBackend();
    }

    @After
    public void stopBackend() {
        Host.stopBackend();
    }

    @Test
    public void onlineLoadOpensMainScreenWithTours() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The load runs asynchronously, so the test waits up to 15 seconds for the next started
        // activity.
        Intent main = Host.awaitStartedActivity(start, 15_000);
        assertEquals(MainActivityMapView.class.getName(), main.getComponent().getClassName());
        // The tours' sights are known to the app.
        assertNotNull(app.getSightsManager().sightById(1001));
    }

    @Test
    public void offlineStartsFromCacheOfAnEarlierRun() throws Exception {
        StartActivity online = Robolectric.buildActivity(StartActivity.class).setup().get();
        // This first online run fills the cache that the offline run below starts from.
        assertNotNull(Host.awaitStartedActivity(online, 15_000));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the startup screen treats the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        StartActivity offline = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The offline prompt is shown through the main looper, so it must be idled before the
        // latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Accepting the prompt chooses to start from the cache.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent main = Host.awaitStartedActivity(offline, 15_000);
        assertEquals(MainActivityMapView.class.getName(), main.getComponent().getClassName());
        assertEquals(true, main.getBooleanExtra("startOffline", false));
    }

    @Test
    public void serverErrorShowsRetryThatContinues() throws Exception {
        BackendServer.setFailing(true);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // A short 3-second wait is enough here, because a failing backend must lead to no started
        // activity at all.
        assertNull(Host.awaitStartedActivity(start, 3_000));
        View retry = start.findViewById(R.id.start_load_again);
        assertEquals(View.VISIBLE, retry.getVisibility());

        // The backend is healthy again before Retry is pressed, so the same activity can finish
        // its load.
        BackendServer.setFailing(false);
        retry.performClick();
        Intent main = Host.awaitStartedActivity(start, 15_000);
        assertEquals(MainActivityMapView.class.getName(), main.getComponent().getClassName());
    }
}
