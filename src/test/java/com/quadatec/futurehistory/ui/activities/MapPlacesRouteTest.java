/*
 * Exercises the main map's place search, location button, tour route and download-finished dialog
 * under Robolectric, with FedGeocoder registered as the Geocoder shadow. A test either opens the
 * map directly on saved bounds, or runs StartActivity and builds the map activity from the intent
 * it starts; either way it then waits for the GoogleMap through getMapAsync. Input comes from
 * clicks, an editor action, local broadcasts and results handed to the activity's shadow. Checks
 * read the camera, toasts, dialogs, the application's sights manager, and private fields of
 * SightMapViewModel and of drawn shapes through reflection. FedGeocoder's static answers are reset
 * before each test so no test sees another's addresses.
 */
package com.quadatec.futurehistory.ui.activities;

import static com.quadatec.futurehistory.Host.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.quadatec.futurehistory.FutureHistoryApplication;
import com.quadatec.futurehistory.Host;
import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.content.Sight;
import com.quadatec.futurehistory.content.Tour;
import com.quadatec.futurehistory.data2.SightComparator;
import com.quadatec.futurehistory.ui.fragments.TourDetailFragment;
import com.quadatec.futurehistory.viewmodel.SightMapViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;


/**
 * The main map's place search, location button, tour route and download-finished dialog. The
 * place search's Geocoder answers from {@link FedGeocoder}, as a device's geocoder would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapPlacesRouteTest.FedGeocoder.class)
public class MapPlacesRouteTest {

    /** The Swabian Gate, where the user stands or which the user searches. */
    private static final LatLng GATE = new LatLng(47.99147, 7.85553);

    /**
     * The application; tests write its settings before an activity is built and read its sights
     * manager afterwards.
     */
    private FutureHistoryApplication app;
    private ActivityController<MainActivityMapView> controller;
    private MainActivityMapView main;
    private GoogleMap map;
    /**
     * Only set by openMap. It stays null in tests that start from StartActivity, which do not use
     * it.
     */
    private LocationManager locations;

    @Before
    public void startBackend() {
        app = Host.startBackend();
        // answers is static, so it is cleared here; a search in a test that sets nothing gets an
        // empty result.
        FedGeocoder.answers = Collections.emptyList();
    }

    @After
    public void stopBackend() {
        // Null when no activity was built.
        if (controller != null) {
            // Stops the location updates the activity asked for.
            controller.pause().stop().destroy();
        }
        Host.stopBackend();
    }

    // ---------------------------------------------------------------- place search

    @Test
    public void placeSearchMovesCameraSetsMarkerMeasuresFromItAndClearRemovesIt() throws Exception {
        openMap();
        // One address, the gate, set before the search is typed.
        FedGeocoder.answers = Collections.singletonList(address("Schwabentor", GATE));
        search("Schwabentor Freiburg");
        // The typed text reaches the geocoder unchanged.
        assertEquals("Schwabentor Freiburg", FedGeocoder.lastQuery);

        CameraPosition camera = map.getCameraPosition();
        assertEquals(GATE, camera.target);
        // The camera is centred on the address at zoom 12, whatever the zoom was before.
        assertEquals(12f, camera.zoom, 0f);
        Marker marker = placeMarker();
        assertEquals(GATE, marker.getPosition());
        // The distances of the visible sights are measured from the place.
        assertFalse(app.getSightsManager().sights.isEmpty());
        for (Sight sight : app.getSightsManager().sights) {
            float[] metres = new float[1];
            Location.distanceBetween(GATE.latitude, GATE.longitude, sight.latitude, sight.longitude, metres);
            // Each sight's distance is the rounded metres from the searched place. For example, a
            // sight 1234.6 m away must carry 1235.
            assertEquals(Math.round(metres[0]), sight.distance);
        }

        // Clearing removes the marker, drops the place as the sights manager's location and
        // empties the input.
        main.findViewById(R.id.places_autocomplete_clear_button).performClick();
        idle();
        assertNull(placeMarker());
        // The old marker must neither show its info window nor still be held by the map.
        assertFalse(marker.isInfoWindowShown() || onMap(marker));
        assertFalse(app.getSightsManager().locationHelper.hasLocation());
        assertEquals("", input().getText().toString());
    }

    @Test
    public void placeNotFoundLeavesTheMapAsItWas() throws Exception {
        openMap();
        CameraPosition before = map.getCameraPosition();
        // answers is still empty from the reset, so the geocoder finds nothing for this query.
        search("Atlantis");
        assertEquals(before, map.getCameraPosition());
        assertNull(placeMarker());
        // Not finding the place shows a toast, while the camera and marker stay as they were.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("An error occurred"));
    }

    // ---------------------------------------------------------------- my location

    @Test
    public void locationButtonWithFixMovesCameraThere() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openMap();
        // Taken before the tap, so the test can show the zoom is not changed.
        float zoom = map.getCameraPosition().zoom;
        // The location is simulated before the button is tapped, so the button finds it at once.
        shadowOf(locations).simulateLocation(fix(GATE));
        main.findViewById(R.id.location_fab).performClick();
        settle(() -> GATE.equals(map.getCameraPosition().target));
        // Bounds were saved before, so the zoom is kept.
        assertEquals(zoom, map.getCameraPosition().zoom, 0.01f);
    }

    @Test
    public void locationButtonWithoutPermissionAsksAndAGrantMovesThere() {
        openMap();
        // Taken before the click, so the comparison shows that the click made a new request.
        ShadowActivity.PermissionsRequest before = shadowOf(main).getLastRequestedPermission();
        main.findViewById(R.id.location_fab).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertTrue(asked != before);
        // Request code 301, for fine location.
        assertEquals(301, asked.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);

        // The user allows it in the platform's dialog (the host has a fix by then).
        Intent dialog = null;
        // Drains every started intent and keeps the last, which is the platform's permission
        // dialog.
        for (Intent next = shadowOf(main).getNextStartedActivity(); next != null; next = shadowOf(main).getNextStartedActivity()) {
            dialog = next;
        }
        // Host.allowPermissions answers that dialog with a grant and reports whether it succeeded.
        assertTrue(Host.allowPermissions(main, dialog));
        // The camera target is compared with the GPS provider's last known location, not with
        // GATE.
        Location fix = locations.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        settle(() -> new LatLng(fix.getLatitude(), fix.getLongitude()).equals(map.getCameraPosition().target));
    }

    @Test
    public void locationButtonWithGpsOffOffersTheSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openMap();
        CameraPosition before = map.getCameraPosition();
        // Permission is granted but GPS is off, so the button offers the settings instead of
        // moving.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        main.findViewById(R.id.location_fab).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens the location source settings for a result, with request code
        // 303.
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(303, settings.requestCode);
        // The camera does not move while GPS is off.
        assertEquals(before, map.getCameraPosition());
    }

    // ---------------------------------------------------------------- tour route

    @Test
    public void tourPassedByIdIsChosenInTheListFramedWithItsRouteAndEndingClearsIt() throws Exception {
        // StartActivity receives an intent for tour 101 and hands the tour on to the map.
        openMapFromStart(StartActivity.createIntentForTour(app, 101));
        // The map opens the tour list on that tour; its start button returns the tour (result 202).
        ShadowActivity.IntentForResult toList = nextForResult();
        assertEquals(202, toList.requestCode);
        // Host.launch builds the tour list activity from that intent.
        TourListActivity list = Host.launch(toList.intent);
        idle();
        // The list opens on the detail of tour 101.
        assertEquals(101, ((TourDetailFragment) list.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer)).getArguments().getInt("tourId"));
        list.findViewById(R.id.startTourButton).performClick();
        // The list's result code and intent go back to the main activity under the same request.
        shadowOf(main).receiveResult(toList.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

        Tour tour = main.getSelectedTour();
        assertEquals(101, tour.getId());
        // The list is read once. Because the test later checks this same object is empty, ending
        // the tour has to clear the list rather than replace it.
        List<?> lines = (List<?>) field(mapModel(), "routeLines");
        settle(() -> !lines.isEmpty());
        // One line from the first to the last sight, and the camera frames every sight.
        assertEquals(1, lines.size());
        @SuppressWarnings("unchecked")
        List<LatLng> points = (List<LatLng>) field(lines.get(0), "points");
        List<Sight> sights = tour.getSights();
        // The first point's latitude matches the first sight and the last point's longitude
        // matches the last sight, within 1e-5 degrees.
        assertEquals(position(sights.get(0)).latitude, points.get(0).latitude, 1e-5);
        assertEquals(position(sights.get(sights.size() - 1)).longitude, points.get(points.size() - 1).longitude, 1e-5);
        // The visible region must contain every sight, so the camera frames the whole tour.
        LatLngBounds visible = map.getProjection().getVisibleRegion().latLngBounds;
        for (Sight sight : sights) {
            assertTrue(visible.contains(position(sight)));
        }

        // The list's "end tour" returns no tour: the route goes and sorting is by distance again.
        main.viewModel.setOrderBy(SightComparator.SortOrder.TIME);
        // Kept so the test can check afterwards that it left the map.
        Object line = lines.get(0);
        // A null tour extra means the tour has ended.
        shadowOf(main).receiveResult(toList.intent, Activity.RESULT_OK, new Intent().putExtra("tour", (Serializable) null));
        idle();
        assertNull(main.getSelectedTour());
        assertTrue(lines.isEmpty());
        assertFalse(onMap(line));
        assertEquals(SightComparator.SortOrder.DISTANCE, main.viewModel.getOrderBy().getValue());
    }

    // ---------------------------------------------------------------- download finished

    @Test
    public void finishedDownloadOffersToLaunchTheTour() throws Exception {
        openMapFromStart(new Intent(app, StartActivity.class));
        // A finished download of tour 104 with notify set shows the dialog.
        finishDownload(104, true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button launches the downloaded tour.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(104, main.getSelectedTour().getId());
    }

    @Test
    public void downloadDialogOnlyOnSuccessAndJustAcknowledgesTheRunningTour() throws Exception {
        openMapFromStart(new Intent(app, StartActivity.class));
        // With notify off, no dialog appears.
        finishDownload(104, false);
        assertNull(ShadowDialog.getLatestDialog());
        // No dialog for tour 999 either, even with notify on.
        finishDownload(999, true);
        assertNull(ShadowDialog.getLatestDialog());

        // The running tour is set to 104 before the same download finishes.
        main.setSelectedTour(main.viewModel.getTourById(104));
        idle();
        finishDownload(104, true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // For the tour already running, the dialog has no negative button, and the positive one
        // only closes it.
        assertEquals(android.view.View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // The selected tour stays 104.
        assertEquals(104, main.getSelectedTour().getId());
    }

    // ---------------------------------------------------------------- steps

    /** The map as an earlier run left it, around the old town. */
    private void openMap() {
        // The old-town bounds, saved as an earlier run would have left them.
        app.getSettings().setLastUserBounds(new LatLngBounds(new LatLng(47.990, 7.846), new LatLng(47.997, 7.858)));
        controller = Robolectric.buildActivity(MainActivityMapView.class).setup();
        main = controller.get();
        // The activity's own location manager (Robolectric keeps fixes per instance).
        locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        awaitMap();
        // Waits for the sights manager's first sights, so tests start with a loaded map.
        settle(() -> !app.getSightsManager().sights.isEmpty());
    }

    /** From the start screen (which loads the tours) to the map. */
    private void openMapFromStart(Intent start) throws Exception {
        // These settings are written before StartActivity runs.
        app.getSettings().setHasFinishedMainTutorial(true);
        app.getSettings().setLastUserBounds(new LatLngBounds(new LatLng(47.985, 7.84), new LatLng(48.0, 7.86)));
        Activity startActivity = Robolectric.buildActivity(StartActivity.class, start).setup().get();
        // Waits up to 15 000 ms for StartActivity to start its next activity.
        Intent next = Host.awaitStartedActivity(startActivity, 15_000);
        // The map activity is built from StartActivity's own intent, so any tour it passes along
        // is kept.
        controller = Robolectric.buildActivity(MainActivityMapView.class, next).setup();
        main = controller.get();
        awaitMap();
    }

    private void awaitMap() {
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        // Waits for the callback to assign map.
        settle(() -> map != null);
    }

    private ShadowActivity.IntentForResult nextForResult() {
        ShadowActivity.IntentForResult next;
        do {
            next = shadowOf(main).getNextStartedActivityForResult();
        } while (next != null && next.intent.getComponent() == null); // the permission request
        return next;
    }

    private void search(String text) {
        EditText input = input();
        input.setText(text);
        // The search editor action starts the search, the same as the keyboard's search key.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle(() -> true);
    }

    private EditText input() {
        return main.findViewById(R.id.places_autocomplete_search_input);
    }

    private void finishDownload(int tourId, boolean notify) {
        // A progress of 1f marks the download as finished.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.quadatec.futurehistory.service.download")
                .putExtra("tourId", tourId).putExtra("progress", 1f)
                .putExtra("shouldNotifyUserAboutTourDownload", notify));
        // LocalBroadcastManager delivers through the main thread's handler, so the looper has to
        // run before receivers see the broadcast.
        idle();
    }

    private SightMapViewModel mapModel() {
        return new ViewModelProvider(main).get(SightMapViewModel.class);
    }

    private Marker placeMarker() throws ReflectiveOperationException {
        // Null when no place marker is set.
        return (Marker) field(mapModel(), "selectedMarker");
    }

    /** Whether the map still holds the marker or line (kept in the stand-in's owner list). */
    private static boolean onMap(Object shape) {
        try {
            // The shape's owner list holds the shapes the map currently shows. The checked
            // exception is wrapped, so the method can be used inside an assertion expression.
            return ((List<?>) field(shape, "owner")).contains(shape);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** What the app drew, read from where it keeps it (none has a getter). */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // Only fields declared on the runtime class itself are found, not inherited ones.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static LatLng position(Sight sight) {
        return new LatLng(sight.latitude, sight.longitude);
    }

    private static Address address(String name, LatLng at) {
        // German locale, with a feature name and coordinates, as the search needs them.
        Address address = new Address(Locale.GERMANY);
        address.setFeatureName(name);
        address.setLatitude(at.latitude);
        address.setLongitude(at.longitude);
        return address;
    }

    private static Location fix(LatLng at) {
        // A GPS reading with 5 m accuracy, stamped with the current time.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(at.latitude);
        here.setLongitude(at.longitude);
        here.setAccuracy(5f);
        here.setTime(System.currentTimeMillis());
        return here;
    }

    private static void idle() {
        // Runs every task queued on the main looper, including those queued while it runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's geocoder: answers a name search with the addresses a test sets. */
    @Implements(Geocoder.class)
    public static class FedGeocoder {
        /**
         * Static, so it is shared by all Geocoder instances in the test.
         */
        static List<Address> answers = new ArrayList<>();
        /**
         * The name of the latest query, so tests can check what was searched.
         */
        static String lastQuery;

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
            // The listener is answered at once on the calling thread, with a copy of at most max
            // entries. For example, max 5 and one answer gives a one-element list, and empty
            // answers give an empty list.
            lastQuery = name;
            listener.onGeocode(new ArrayList<>(answers.subList(0, Math.min(max, answers.size()))));
        }
    }
}
