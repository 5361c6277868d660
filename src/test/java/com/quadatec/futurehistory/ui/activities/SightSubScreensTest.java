/*
 * Robolectric tests for the screens the sight detail opens for tour 101: info, zoom, text, the
 * sight map and navigation. Most tests open the detail at a position, click a button, take the
 * intent it started and launch that screen with Host.launch. Map state is read by reflection from
 * fields of the GoogleMap object, since it offers no getters for it. Device location comes from
 * lifecycle callbacks that set up each new activity's location service before onCreate, and later
 * from simulated fixes whose times rise through a static clock. waitUntil mixes looper time with
 * real sleeps, so work on background threads can finish.
 */
package com.quadatec.futurehistory.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.os.SystemClock;
import android.graphics.RectF;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.quadatec.futurehistory.FutureHistoryApplication;
import com.quadatec.futurehistory.Host;
import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.data2.AppSettings;
import com.quadatec.futurehistory.ui.views.TouchImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;


/**
 * The sight's sub-screens as the sight detail screen opens them for tour 101 (a German tour):
 * info, zoom, text, the sight map and the navigation to the sight.
 */
@RunWith(RobolectricTestRunner.class)
public class SightSubScreensTest {

    /**
     * Set afresh by startBackend before every test; used to build intents, grant permissions and
     * reach system services.
     */
    private FutureHistoryApplication app;

    @Before
    public void startBackend() {
        // Runs before every test, so each test gets its own backend.
        app = Host.startBackend();
    }

    @After
    public void stopBackend() {
        // Stops the backend so it does not carry over into the next test.
        Host.stopBackend();
    }


    /**
     * Static so that other tests in the package can use it.
     */
    static void waitUntil(BooleanSupplier condition) {
        // The deadline is in wall-clock time: 15 s of real waiting, however much looper time
        // passes.
        long end = System.currentTimeMillis() + 15_000;
        // The condition is checked before any idling, so one that already holds returns at once.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round runs 20 ms of main-looper time and then sleeps 20 ms for real, so both
            // posted callbacks and background threads move forward.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt becomes a test failure, because BooleanSupplier callers cannot
                // take a checked exception.
                throw new AssertionError(e);
            }
        }
    }

    private SightDetailActivity openDetail(int position) {
        SightDetailActivity detail = Robolectric.buildActivity(SightDetailActivity.class,
                SightDetailActivity.createTourIntent(app, Host.selectTour(app, 101), position)).setup().get();
        // Drains the work posted during start-up, so the menu buttons exist and respond when
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        return detail;
    }

    /** Opens tour 101 at the sight, taps the detail screen's button and opens what it starts. */
    private <T extends Activity> T openFromDetail(int position, int button) throws Exception {
        SightDetailActivity detail = openDetail(position);
        detail.findViewById(button).performClick();
        // Takes the most recent intent the click started. An activity started for a result is
        // recorded here too.
        Intent intent = shadowOf(detail).getNextStartedActivity();
        // T is inferred from the assignment at the call site. A different screen fails there with
        // ClassCastException.
        T screen = Host.launch(intent);
        // Lets the launched screen's posted start-up work run before it is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String link(Activity activity, int id) {
        // The text must be a Spanned; plain String text fails the cast.
        Spanned text = (Spanned) ((TextView) activity.findViewById(id)).getText();
        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        StringBuilder out = new StringBuilder();
        for (URLSpan span : spans) {
            // Each span adds "covered text -> URL;" in the order getSpans returns them. Text
            // without spans gives the empty string.
            out.append(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span))).append(" -> ").append(span.getURL()).append(";");
        }
        return out.toString();
    }

    /** The taxonomy (categories, tags, licences), as the app's start loads it. */
    private void loadTaxonomy() {
        // Initialised with the application before load is called.
        AppSettings settings = AppSettings.getInstance();
        settings.init(app);
        // A one-element array, because the anonymous callback cannot assign a local variable.
        boolean[] loaded = {false};
        settings.load(new AppSettings.SettingsCallback() {
            public void onSuccess() { loaded[0] = true; }
            // A failure leaves the flag false, and waitUntil then ends the test with "timed out"
            // after 15 s.
            public void onError() { }
            public void onCancel() { }
        }, app.getApi());
        waitUntil(() -> loaded[0]);
    }

    @Test
    public void infoShowsTeaserAuthorCategoriesTagsAndLicenceLinks() throws Exception {
        // Loaded before the info screen opens, so the names it shows for categories and tags can
        // be resolved.
        loadTaxonomy();
        SightInfoActivity info = openFromDetail(0, R.id.sight_detail_menu_info);
        assertEquals("Freiburger Münster (1890)", info.getTitle().toString());
        assertEquals("Freiburger Münster im Wandel der Zeit.", text(info, R.id.sight_info_short_text));
        assertEquals("editor_anna", text(info, R.id.sight_info_author));
        assertEquals("Kirchen, Gebäude", text(info, R.id.sight_info_category));
        assertEquals("Mittelalter, Gotik", text(info, R.id.sight_info_tags));
        assertEquals("Creative Commons BY -> https://creativecommons.org/licenses/by/3.0/de/;", link(info, R.id.sight_info_license));
        assertEquals("Stadtarchiv Freiburg -> https://archive.sights-backend.example/item/1001;", link(info, R.id.sight_info_source));
        assertEquals("Creative Commons BY-SA-NC -> https://creativecommons.org/licenses/by-nc-sa/3.0/de/;", link(info, R.id.sight_info_overlay_license));
        assertEquals("Anna Beispiel", text(info, R.id.sight_info_overlay_source));
        // The overlay source is shown as text with no link span.
        assertEquals("", link(info, R.id.sight_info_overlay_source));
    }

    /** Only the Creative Commons licences are links; other names stay plain text in the list. */
    @Test
    public void infoLinksOnlyCreativeCommonsLicences() throws Exception {
        loadTaxonomy();
        SightInfoActivity info = openFromDetail(1, R.id.sight_detail_menu_info);
        // Both names are joined with ", ", but the next line shows that only the Creative Commons
        // name carries a link.
        assertEquals("Creative Commons BY, Gemeinfrei", text(info, R.id.sight_info_overlay_license));
        assertEquals("Creative Commons BY -> https://creativecommons.org/licenses/by/3.0/de/;", link(info, R.id.sight_info_overlay_license));
        assertEquals("Creative Commons BY-SA -> https://creativecommons.org/licenses/by-sa/3.0/de/;", link(info, R.id.sight_info_license));
    }

    @Test
    public void zoomShowsFullImageAndTapTogglesToolbar() throws Exception {
        SightZoomActivity zoom = openFromDetail(0, R.id.bottom_menu_zoom);
        TouchImageView image = zoom.findViewById(R.id.touch_image_view);
        // The image loads asynchronously, so its drawable is null at first.
        waitUntil(() -> image.getDrawable() != null);
        // The full 120 x 160 image (not the square thumbnail), fitted to the screen.
        assertEquals(0.75, image.getDrawable().getIntrinsicWidth() / (double) image.getDrawable().getIntrinsicHeight(), 0.01);
        RectF shown = shown(image);
        // Fitted means full view width, with the height kept inside the view.
        assertEquals(image.getWidth(), shown.width(), 1);
        assertTrue(shown.top >= 0 && shown.bottom <= image.getHeight());
        Toolbar toolbar = zoom.findViewById(R.id.toolbar);
        tap(image);
        // One tap slides the toolbar up by exactly its own height, and a second tap brings it back
        // to 0.
        assertEquals(-toolbar.getHeight(), toolbar.getTranslationY(), 0.5);
        tap(image);
        assertEquals(0, toolbar.getTranslationY(), 0.5);
    }

    /** Where the image lies on the view. */
    private static RectF shown(ImageView image) {
        // Starts from the drawable's intrinsic bounds.
        RectF rect = new RectF(0, 0, image.getDrawable().getIntrinsicWidth(), image.getDrawable().getIntrinsicHeight());
        // The image matrix maps them to view pixels. At a fit scale of 2.5, 120 × 160 maps to 300
        // × 400.
        image.getImageMatrix().mapRect(rect);
        return rect;
    }

    /** A double tap doubles the image and does not touch the toolbar; a drag keeps it on screen. */
    @Test
    public void doubleTapZoomsImageAndDragKeepsItOnScreen() throws Exception {
        SightZoomActivity zoom = openFromDetail(0, R.id.bottom_menu_zoom);
        TouchImageView image = zoom.findViewById(R.id.touch_image_view);
        waitUntil(() -> image.getDrawable() != null);
        // The fitted width is the baseline for the doubling below.
        float fitted = shown(image).width();
        long t = SystemClock.uptimeMillis();
        float x = image.getWidth() / 2f;
        float y = image.getHeight() / 2f;
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The second press comes 150 ms after the first, close enough to count as a double tap.
        image.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
        // A full second lets the zoom animation finish before the width is measured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Exactly twice the fitted width, within 1 px.
        assertEquals(2 * fitted, shown(image).width(), 1);
        assertEquals(0, ((Toolbar) zoom.findViewById(R.id.toolbar)).getTranslationY(), 0.5);

        // Dragged far to the right, the zoomed image stops at its left edge.
        drag(image, 10, y, image.getWidth() - 10, y);
        // A drag to the right stops the image with its left edge at 0 and leaves the scale
        // untouched.
        assertEquals(0, shown(image).left, 1);
        assertEquals(2 * fitted, shown(image).width(), 1);
    }

    private static void tap(View view) {
        long down = SystemClock.uptimeMillis();
        // The tap lands at (100, 100) in the view's own coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        // A second of looper time covers the wait before a single tap is confirmed and the
        // toolbar's slide that follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void textShowsTeaserAndTextAsHtml() throws Exception {
        SightTextActivity text = openFromDetail(0, R.id.bottom_menu_text);
        // Reads the last loadDataWithBaseURL call the WebView shadow recorded.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) text.findViewById(R.id.sight_text_web_view)).getLastLoadDataWithBaseURL();
        assertEquals("app:html", page.baseUrl);
        // The HTML ends with the teaser, a horizontal rule and the text's paragraph. The data is
        // the assertion message, so a failure shows the whole HTML.
        assertTrue(page.data, page.data.endsWith("Freiburger Münster im Wandel der Zeit.<hr/><p>Hier sehen Sie Freiburger Münster, wie es um 1890 aussah. Schieben Sie den Regler, um das heutige Bild zu vergleichen.</p>"));
        assertEquals("text/html; charset=utf-8", page.mimeType);
    }

    /** What the map stand-in keeps (it has no getters for it), read from its fields. */
    static Object field(Object owner, String name) throws ReflectiveOperationException {
        // Walks up from the runtime class, so a private field declared in a superclass is found
        // too. The first class that declares the name wins.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                // Needed because the fields read here are not public.
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        // Thrown only once every class up to Object lacks the name.
        throw new NoSuchFieldException(name);
    }

    @SuppressWarnings("unchecked")
    static List<LatLng> points(GoogleMap map, String shapes, int index) throws ReflectiveOperationException {
        // Goes from the map through its "objects" holder to the named list of shapes.
        List<Object> kept = (List<Object>) field(field(map, "objects"), shapes);
        // Then reads that shape's "points" list; index must be in range or List.get throws.
        return (List<LatLng>) field(kept.get(index), "points");
    }

    static GoogleMap map(Activity activity, int fragmentId) {
        // A one-element array, because the lambda cannot assign a local variable.
        GoogleMap[] map = {null};
        ((SupportMapFragment) ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(fragmentId)).getMapAsync(m -> map[0] = m);
        // getMapAsync hands the map to its callback later, so the test waits for it with a 15 s
        // limit.
        waitUntil(() -> map[0] != null);
        return map[0];
    }

    @Test
    public void sightMapShowsWedgeMyLocationAndCompassReset() throws Exception {
        // Granted before the screen opens, so the map can turn on its my-location layer.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Must come before the screen is created, since the callbacks act in onActivityPreCreated.
        deviceLocation(300);
        SightMapActivity sightMap = openFromDetail(0, R.id.bottom_menu_map);
        GoogleMap map = map(sightMap, R.id.sight_detail_map);
        assertEquals(MINSTER, map.getCameraPosition().target);
        // The sight map opens on the sight at zoom 19 as a hybrid map.
        assertEquals(19f, map.getCameraPosition().zoom, 0.01);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        assertEquals(Boolean.TRUE, field(map, "myLocationEnabled"));
        // The wedge: the sight, and 50 m out along its view direction (200) -/+ half its angle (60).
        List<LatLng> wedge = points(map, "polygons", 0);
        assertEquals(MINSTER, wedge.get(0));
        // computeHeading returns values in [-180, 180), so + 360 then % 360 brings them to 0–360.
        // For example -130 becomes 230.
        assertEquals(170, (SphericalUtil.computeHeading(MINSTER, wedge.get(1)) + 360) % 360, 0.5);
        assertEquals(230, (SphericalUtil.computeHeading(MINSTER, wedge.get(2)) + 360) % 360, 0.5);
        // 50 m out from the sight, within 0.5 m.
        assertEquals(50, SphericalUtil.computeDistanceBetween(MINSTER, wedge.get(1)), 0.5);

        // The compass button turns a rotated map north up again.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder(map.getCameraPosition()).bearing(90).build()));
        sightMap.findViewById(R.id.compass_fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, map.getCameraPosition().bearing, 0.01);
        // The compass only resets the bearing; the target stays on the sight.
        assertEquals(MINSTER, map.getCameraPosition().target);

        // My location: the camera goes to the user, 300 m north.
        sightMap.findViewById(R.id.location_fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The camera moves to the user's fix, 300 m north, within 1 m, at zoom 18.
        assertEquals(300, SphericalUtil.computeDistanceBetween(MINSTER, map.getCameraPosition().target), 1);
        assertEquals(18f, map.getCameraPosition().zoom, 0.01);
    }

    /** The compass button tapped while the map still loads leaves the screen as it is. */
    @Test
    public void sightMapCompassBeforeTheMapLoads() throws Exception {
        SightDetailActivity detail = openDetail(0);
        detail.findViewById(R.id.bottom_menu_map).performClick();
        // Only create() runs, so the map is not yet ready when the compass is clicked.
        SightMapActivity sightMap = Robolectric.buildActivity(SightMapActivity.class,
                shadowOf(detail).getNextStartedActivity()).create().get();
        sightMap.findViewById(R.id.compass_fab).performClick();
        // Waiting for the map afterwards shows that the early click left the bearing at 0.
        assertEquals(0, map(sightMap, R.id.sight_detail_map).getCameraPosition().bearing, 0.01);
        // The early click did not end the screen.
        assertFalse(sightMap.isFinishing());
    }

    /** Closing the sight map lets go of the audio service it bound; the detail below keeps its own. */
    @Test
    public void sightMapClosedUnbindsTheAudioService() {
        SightDetailActivity detail = openDetail(0);
        // The baseline includes whatever the detail screen has already bound, so only the map's
        // own binding is counted below.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        detail.findViewById(R.id.bottom_menu_map).performClick();
        ActivityController<SightMapActivity> sightMap =
                Robolectric.buildActivity(SightMapActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(bound + 1, shadowOf(app).getBoundServiceConnections().size());
        // Going through pause and stop to destroy gives the screen its full teardown, where it
        // unbinds.
        sightMap.pause().stop().destroy();
        // Back at the baseline: the map let go of its binding and the detail kept its own.
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
    }

    /** Offline the map shows no satellite imagery; the user moving the map wakes the location button. */
    @Test
    public void sightMapOfflineIsPlainAndLocationButtonWakesOnMapMove() throws Exception {
        SightDetailActivity detail = openDetail(1);
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        detail.findViewById(R.id.bottom_menu_map).performClick();
        SightMapActivity sightMap = Host.launch(shadowOf(detail).getNextStartedActivity());
        GoogleMap map = map(sightMap, R.id.sight_detail_map);
        // Offline gives MAP_TYPE_NORMAL rather than hybrid.
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        // Without permission nor fix, the button leaves the camera where it is and rests.
        CameraPosition before = map.getCameraPosition();
        View locationFab = sightMap.findViewById(R.id.location_fab);
        locationFab.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, map.getCameraPosition());
        // After that fruitless click the location button is disabled.
        assertFalse(locationFab.isEnabled());
        drag(sightMap.findViewById(R.id.sight_detail_map), 150, 150, 50, 150);
        // A drag by the user on the map turns it back on.
        assertTrue(locationFab.isEnabled());
    }

    /** A finger dragged across the view. */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        // One move at the midpoint and one at the end, so the gesture has a path and not just a
        // jump.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, toY, 0));
        // Lets the map's camera and gesture listeners run before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The point every distance and heading in these tests is measured from.
     */
    private static final LatLng MINSTER = new LatLng(47.99553, 7.85291);

    /**
     * The device's location is on (network and GPS) and its last fix lies metres north of the
     * Minster: every screen opened from now on finds them on its location service.
     */
    private void deviceLocation(double metresNorth) {
        // The callbacks stay registered for the rest of the test, so every activity created
        // afterwards gets the same setup.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                ShadowLocationManager locations = shadowOf(locations(activity));
                locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
                locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
                // The fix is built once, when the callback is registered, and the same fix is
                // given to every screen.
                locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fixNorth(metresNorth));
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            public void onActivityStarted(Activity activity) { }
            public void onActivityResumed(Activity activity) { }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            public void onActivityDestroyed(Activity activity) { }
        });
    }

    private static LocationManager locations(Activity activity) {
        return (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Static and shared by all tests in the class. Starts at the time the class loads and only
     * ever grows.
     */
    private static long clock = System.currentTimeMillis();

    /** A GPS fix metres north of the Minster, newer than the ones before and as accurate. */
    private static Location fixNorth(double metres) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Heading 0 is due north, so the fix lies exactly that many metres north of MINSTER.
        LatLng at = SphericalUtil.computeOffset(MINSTER, metres, 0);
        location.setLatitude(at.latitude);
        location.setLongitude(at.longitude);
        // Every fix claims the same 5 m accuracy, so fixes differ only in position and time.
        location.setAccuracy(5);
        // Each fix is 20 000 ms newer than the one before, so a later fix never looks older than
        // an earlier one.
        location.setTime(clock += 20_000);
        // Stamped with the current elapsed-realtime clock, so age checks based on that clock see
        // the fix as fresh.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** The user walks on and stands metres north of the Minster. */
    private static void standNorth(Activity activity, double metres) {
        // Moves looper time on by 20 s before the fix, in step with the fix clock's 20 s
        // increments.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // simulateLocation delivers the fix to the listeners registered on this screen's location
        // service.
        shadowOf(locations(activity)).simulateLocation(fixNorth(metres));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> polylines(GoogleMap map) {
        try {
            // Reflective errors become an AssertionError, so this can run inside a waitUntil
            // lambda, which cannot throw checked exceptions.
            return (List<Object>) field(field(map, "objects"), "polylines");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void navigationDrawsRouteUpdatesDistanceAndArrivalContinues() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The fix is 400 m north, so the route starts there.
        deviceLocation(400);
        SightDetailActivity detail = openDetail(0);
        detail.findViewById(R.id.sight_detail_menu_directions).performClick();
        ShadowActivity.IntentForResult directions = shadowOf(detail).getNextStartedActivityForResult();
        NavigationActivity navigation = launch(directions.intent);
        GoogleMap map = map(navigation, R.id.navigation_map);
        View arrival = navigation.findViewById(R.id.navigation_bottom_layout);

        // From the last fix, 400 m away, a route is asked for and drawn.
        waitUntil(() -> polylines(map).size() == 1);
        List<LatLng> route = points(map, "polylines", 0);
        // The route starts at the user's fix, 400 m out, within 2 m.
        assertEquals(400, SphericalUtil.computeDistanceBetween(MINSTER, route.get(0)), 2);
        // And it ends at the sight, within 2 m.
        assertEquals(0, SphericalUtil.computeDistanceBetween(MINSTER, route.get(route.size() - 1)), 2);
        // The title carries the distance still to go, in metres.
        assertEquals("Freiburger Münster (400 m)", navigation.getTitle().toString());
        assertEquals(View.GONE, arrival.getVisibility());

        standNorth(navigation, 40);
        // At 40 m the title updates but arrival is not yet shown.
        assertEquals("Freiburger Münster (40 m)", navigation.getTitle().toString());
        assertEquals(View.GONE, arrival.getVisibility());

        standNorth(navigation, 8);
        // Arrival at 8 m triggers a 500 ms vibration.
        assertEquals(500, shadowOf((Vibrator) navigation.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(View.VISIBLE, arrival.getVisibility());
        assertEquals("You have reached Freiburger Münster.", text(navigation, R.id.navigation_bottom_info));
        assertEquals("Continue", text(navigation, R.id.navigation_bottom_button));
        navigation.findViewById(R.id.navigation_bottom_button).performClick();
        assertTrue(navigation.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(navigation).getResultCode());
        // The request code is 2, matching what the detail screen asked for.
        assertEquals(2, directions.requestCode);
        shadowOf(detail).receiveResult(directions.intent, Activity.RESULT_OK, null);
        // An OK result from navigation leaves the detail open, unlike the cancel case in the
        // detail tests.
        assertFalse(detail.isFinishing());
    }

    private static NavigationActivity launch(Intent intent) throws Exception {
        NavigationActivity navigation = Host.launch(intent);
        // Lets the navigation screen's posted start-up work run before it is used.
        shadowOf(Looper.getMainLooper()).idle();
        return navigation;
    }

    /** The navigation to the Minster as the detail screen's drawer starts it. */
    private NavigationActivity openNavigation() throws Exception {
        SightDetailActivity detail = openDetail(0);
        detail.findViewById(R.id.sight_detail_menu_directions).performClick();
        // The detail's drawer starts directions for a result, and the shadow records that intent
        // with the others.
        return launch(shadowOf(detail).getNextStartedActivity());
    }

    /** Arrival holds until the user is over 100 m away again, so it does not flicker at 15 m. */
    @Test
    public void arrivalHoldsUntilOver100mAwayAndComesBack() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The user starts 8 m from the sight, so the screen opens already arrived.
        deviceLocation(8);
        NavigationActivity navigation = openNavigation();
        View arrival = navigation.findViewById(R.id.navigation_bottom_layout);
        assertEquals(View.VISIBLE, arrival.getVisibility());
        // Once arrived, the travel-mode toggle is hidden.
        assertEquals(View.GONE, navigation.findViewById(R.id.navigation_travel_mode_toggle).getVisibility());
        ShadowVibrator vibrator = shadowOf((Vibrator) navigation.getSystemService(Context.VIBRATOR_SERVICE));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A second after opening, no vibration is running.
        assertFalse(vibrator.isVibrating());

        standNorth(navigation, 60);
        // At 60 m arrival still holds.
        assertEquals(View.VISIBLE, arrival.getVisibility());
        standNorth(navigation, 150);
        // It ends only once the user is beyond 100 m, here at 150 m.
        assertEquals(View.GONE, arrival.getVisibility());
        assertEquals("Freiburger Münster (150 m)", navigation.getTitle().toString());
        standNorth(navigation, 10);
        assertEquals(View.VISIBLE, arrival.getVisibility());
        // Coming back within reach shows arrival again and starts a new vibration.
        assertTrue(vibrator.isVibrating());
    }

    /** A rotation vector reading: the device lies flat, its top pointing at the azimuth. */
    private static void heading(Sensor sensor, float azimuth) {
        // A rotation of -azimuth about the z axis, as a quaternion whose half-angle gives its z
        // and w parts.
        double half = Math.toRadians(-azimuth) / 2;
        SensorEvent event = SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(SystemClock.elapsedRealtimeNanos())
                .setValues(new float[] {0, 0, (float) Math.sin(half), (float) Math.cos(half)}).build();
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .sendSensorEventToListeners(event);
        // Sent to every registered listener, and the looper is drained so the camera update runs
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The location button: first tap centres on the user north up, the next makes the map follow
     * the compass; a drag on the map leaves heading mode.
     */
    @Test
    public void locationButtonCentresThenFollowsCompassUntilMapIsDragged() throws Exception {
        // The rotation-vector sensor has to be added before the screen opens, or there is nothing
        // for it to listen to.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(rotation);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        deviceLocation(400);
        NavigationActivity navigation = openNavigation();
        GoogleMap map = map(navigation, R.id.navigation_map);
        waitUntil(() -> polylines(map).size() == 1);
        LatLng user = SphericalUtil.computeOffset(MINSTER, 400, 0);
        // The route overview: the camera is not on the user.
        assertTrue(SphericalUtil.computeDistanceBetween(user, map.getCameraPosition().target) > 100);

        View button = navigation.findViewById(R.id.location_or_rotation_fab);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first tap centres on the user at zoom 18.
        assertEquals(0, SphericalUtil.computeDistanceBetween(user, map.getCameraPosition().target), 1);
        assertEquals(18f, map.getCameraPosition().zoom, 0.01);
        heading(rotation, 90);
        // The first tap keeps north up, so a compass reading does not turn the map.
        assertEquals(0, map.getCameraPosition().bearing, 0.5);

        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The second tap switches to following the compass, and the camera takes the last reading,
        // 90.
        assertEquals(90, map.getCameraPosition().bearing, 0.5);
        heading(rotation, 45);
        // Each new reading then turns the map.
        assertEquals(45, map.getCameraPosition().bearing, 0.5);

        drag(navigation.findViewById(R.id.navigation_map), 150, 150, 50, 150);
        heading(rotation, 120);
        // After a drag the map stops following and stays at 45 whatever the compass says.
        assertEquals(45, map.getCameraPosition().bearing, 0.5);
    }

    /** Without location permission the screen asks (201); a refusal ends it, a grant shows the map. */
    @Test
    public void navigationAsksForLocationAndEndsWhenRefused() throws Exception {
        // No permission is granted here, so the screen has to ask for it.
        deviceLocation(400);
        NavigationActivity refused = openNavigation();
        // The screen asks with request code 201.
        assertEquals(201, shadowOf(refused).getLastRequestedPermission().requestCode);
        refused.onRequestPermissionsResult(201, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        // A refusal ends the screen.
        assertTrue(refused.isFinishing());

        NavigationActivity granted = openNavigation();
        // Granted on the shadow before the result is delivered, so the screen's own permission
        // check agrees with the result.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        granted.onRequestPermissionsResult(201, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Lets the map setup and location start, triggered by the grant, run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(granted.isFinishing());
        GoogleMap map = map(granted, R.id.navigation_map);
        assertEquals(Boolean.TRUE, field(map, "myLocationEnabled"));
        // The title carries the distance from the configured fix, 400 m.
        assertEquals("Freiburger Münster (400 m)", granted.getTitle().toString());
    }
}
