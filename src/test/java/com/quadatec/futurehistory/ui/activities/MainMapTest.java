/*
 * Drives MainActivityMapView under Robolectric against the stub backend. Each test saves map
 * bounds, builds the activity, then waits for the GoogleMap and for the thumbnail RecyclerView to
 * fill before it acts. Input is synthetic touch events on the map view, clicks on rows, chevrons
 * and popup items, and results handed back through the activity's shadow. Effects are read from
 * SightMapViewModel, the adapter's sights, view visibility and private fields reached by
 * reflection. Every asynchronous step is awaited with settle on a condition, and each test's
 * activity is torn down before the backend stops.
 */
package com.quadatec.futurehistory.ui.activities;

import static com.quadatec.futurehistory.Host.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;
import com.quadatec.futurehistory.FutureHistoryApplication;
import com.quadatec.futurehistory.Host;
import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.content.Sight;
import com.quadatec.futurehistory.viewmodel.SightMapViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import stubs.backend.BackendServer;

/**
 * The main map: the sights of the visible area as markers and thumbnails, selection with expanded
 * cards, the viewing wedge at zoom 18, the grid and the sort popup. The map starts where an
 * earlier run left it (the saved bounds around Freiburg's old town).
 */
@RunWith(RobolectricTestRunner.class)
public class MainMapTest {

    /**
     * Tapped and zoomed to in the tests, which expect sight 1001 to be selected here and the
     * viewing wedge to start exactly at this point, so it must equal that sight's coordinates as
     * the backend serves them.
     */
    private static final LatLng MINSTER = new LatLng(47.99553, 7.85291);

    private FutureHistoryApplication app;
    /**
     * Kept so stopBackend can tear the activity down; it stays null in a test that never reached
     * openMap.
     */
    private org.robolectric.android.controller.ActivityController<MainActivityMapView> controller;
    private MainActivityMapView main;
    /**
     * Assigned by the getMapAsync callback, so it stays null until the fragment delivers its map.
     */
    private GoogleMap map;
    /**
     * The thumbnail list; thumbIds, row, indexOf and sightAt all read its adapter.
     */
    private RecyclerView list;

    @Before
    public void startBackend() {
        // The application returned here is needed before any activity exists, because openMap
        // writes the saved bounds into its settings.
        app = Host.startBackend();
    }

    @After
    public void stopBackend() {
        // Null when the test never opened the map, so there is no activity to tear down.
        if (controller != null) {
            // Stops the location updates the app's (process-wide) sights manager keeps.
            controller.pause().stop().destroy();
        }
        Host.stopBackend();
    }

    /** Opens the map on the saved bounds of an earlier run and waits for its sights. */
    private void openMap(double south, double west, double north, double east) {
        // Written before the activity is built, so the bounds are already in place when setup()
        // runs the lifecycle.
        app.getSettings().setLastUserBounds(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
        // setup() takes the activity through create, start, resume and making it visible.
        controller = Robolectric.buildActivity(MainActivityMapView.class).setup();
        main = controller.get();
        list = main.findViewById(R.id.sight_list_recycler_view);
        // The condition calls requestMap until the callback has set map. Each poll may register
        // one more callback, but every callback assigns the same map.
        settle(() -> map != null || requestMap());
    }

    /**
     * Always returns false, so settle can never pass on the call that only registers the callback.
     */
    private boolean requestMap() {
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        return false;
    }

    private SightMapViewModel mapModel() {
        // A fresh provider on the same activity returns the ViewModel instance the activity itself
        // uses, so each call sees the current state.
        return new ViewModelProvider(main).get(SightMapViewModel.class);
    }

    /** The sights of the thumbnail list, by id. */
    private List<Integer> thumbIds() {
        List<Integer> ids = new ArrayList<>();
        // Ids in adapter order, so a test can check both which sights are listed and where they
        // are.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            ids.add(sightAt(i).getId());
        }
        return ids;
    }

    /** The list's row for the sight, scrolled into view. */
    private View row(int sightId) {
        // The holder must be laid out before findViewHolderForAdapterPosition can return it, so
        // the row is scrolled to first. For an absent sight indexOf gives -1, and settle waits for
        // a holder that never appears.
        list.scrollToPosition(indexOf(sightId));
        settle(() -> list.findViewHolderForAdapterPosition(indexOf(sightId)) != null);
        return list.findViewHolderForAdapterPosition(indexOf(sightId)).itemView;
    }

    /**
     * Sends a down, two moves (the midpoint, then the end) and an up, 20 ms apart, in the map
     * view's own coordinates. With equal start and end points the same sequence is a tap; with
     * distinct points it is a drag that pans the map.
     */
    private void touchMap(float fromX, float fromY, float toX, float toY) {
        View view = main.findViewById(R.id.map);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    private void tapMarker(LatLng position) {
        // Converts with the current camera, so the point is only right after the camera has
        // stopped moving.
        Point p = map.getProjection().toScreenLocation(position);
        touchMap(p.x, p.y, p.x, p.y);
    }

    /**
     * Depth-first search for a TextView containing the text. A match that is not shown returns
     * false, and the search goes on with its siblings.
     */
    private static boolean hasText(View view, String part) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(part)) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), part)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void visibleSightsShowAsThumbnailsAndCameraMoveReloads() {
        // Old-town bounds: a bit under 0.012° wide and 0.007° high.
        openMap(47.990, 7.846, 47.997, 7.858);
        // Waits for the first rows, which means the first load has finished.
        settle(() -> list.getChildCount() > 0);
        // The Minster; not the Charterhouse (outside the visible area), nor the Town Hall Square
        // (a sight of a tour not bought).
        assertTrue(thumbIds().contains(1001));
        assertFalse(thumbIds().contains(1031));
        assertFalse(thumbIds().contains(1011));
        // The title the row shows is the sight's name followed by its year in brackets.
        assertEquals("Freiburg Minster (1890)",
                ((TextView) row(1001).findViewById(R.id.thumb_title)).getText().toString());
        // The loading indicator is hidden once the sights have arrived.
        assertEquals(View.GONE, main.findViewById(R.id.main_map_loading).getVisibility());

        // A drag pans the map east until the Charterhouse is in the middle: it comes into view,
        // the old town leaves it.
        Point charterhouse = map.getProjection().toScreenLocation(new LatLng(47.99452, 7.88702));
        View mapView = main.findViewById(R.id.map);
        // Dragging from the Charterhouse's screen point to the centre moves the map so that point
        // ends up in the middle.
        touchMap(charterhouse.x, charterhouse.y, mapView.getWidth() / 2f, mapView.getHeight() / 2f);
        // The reload comes from the camera move alone. No other call asks for sights here.
        settle(() -> thumbIds().contains(1031));
        // Sight 1003, in the old town, must drop out, so the list is replaced rather than
        // extended.
        assertFalse(thumbIds().contains(1003));
    }

    @Test
    public void serverErrorShowsSnackbar() {
        // Set before the activity opens, so the very first load fails.
        BackendServer.setFailing(true);
        openMap(47.990, 7.846, 47.997, 7.858);
        View root = main.getWindow().getDecorView();
        // Searched from the decor view, so text shown outside the activity's content layout is
        // found as well.
        settle(() -> hasText(root, "Serverfehler"));
        // The loading indicator is hidden on failure as well as on success.
        assertEquals(View.GONE, main.findViewById(R.id.main_map_loading).getVisibility());
    }

    @Test
    public void tappingMarkerSelectsAndCardsStepAndClose() {
        // Tighter bounds around the Minster.
        openMap(47.9922, 7.8470, 47.9955, 7.8535);
        settle(() -> list.getChildCount() > 0);
        // Tapping the marker's screen point selects the sight through the map's own click
        // handling, not through the list.
        tapMarker(MINSTER);
        settle(() -> mapModel().getSelectedPoint() != null);
        SightMapViewModel model = mapModel();
        assertEquals(1001, model.getSelectedPoint().getId());
        assertEquals(SightMapViewModel.ViewMode.EXPANDED, model.getMode().getValue());
        // The grid button is hidden while a card is expanded.
        assertEquals(View.GONE, main.findViewById(R.id.sight_open_grid_textview_button).getVisibility());

        // The selected card shows its buttons; "next" and "previous" step through the cards.
        View card = row(1001);
        // Only the selected card shows its button frame.
        assertEquals(View.VISIBLE, card.findViewById(R.id.thumb_frame_layout).getVisibility());
        // If 1001 is last, the test steps back and then forward; otherwise forward and then back.
        // For example, with five items and 1001 at index 4, the neighbour is index 3 and
        // "previous" is clicked first.
        boolean last = indexOf(1001) == list.getAdapter().getItemCount() - 1;
        Sight neighbour = sightAt(indexOf(1001) + (last ? -1 : 1));
        assertNotNull(neighbour);
        card.findViewById(last ? R.id.sight_chevron_previous : R.id.sight_chevron_next).performClick();
        // Compared with ==, so this passes only if the model selects the very Sight instance the
        // adapter holds.
        settle(() -> mapModel().getSelectedPoint() == neighbour);

        row(neighbour.getId()).findViewById(last ? R.id.sight_chevron_next : R.id.sight_chevron_previous).performClick();
        // The opposite chevron on the neighbour's card returns to 1001.
        settle(() -> mapModel().getSelectedPoint().getId() == 1001);

        // Closing the card clears the selection, switches back to MAP mode and shows the grid
        // button again.
        row(1001).findViewById(R.id.thumb_button_close).performClick();
        settle(() -> mapModel().getSelectedPoint() == null);
        assertEquals(SightMapViewModel.ViewMode.MAP, model.getMode().getValue());
        assertEquals(View.VISIBLE, main.findViewById(R.id.sight_open_grid_textview_button).getVisibility());
    }

    /**
     * Linear search in adapter order; returns -1 when the sight is not listed.
     */
    private int indexOf(int sightId) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (sightAt(i).getId() == sightId) {
                return i;
            }
        }
        return -1;
    }

    private Sight sightAt(int index) {
        // The adapter must be a BaseSightAdapter, or the cast throws.
        return ((com.quadatec.futurehistory.ui.views.tourlist.BaseSightAdapter) list.getAdapter()).getSight(index);
    }

    @Test
    public void returnFromDetailSelectsTheSightShownLast() {
        openMap(47.990, 7.846, 47.997, 7.858);
        settle(() -> list.getChildCount() > 0);
        // A row click selects its sight, just as a marker tap does.
        row(1001).performClick();
        settle(() -> mapModel().getSelectedPoint() != null);
        // The fullscreen button starts the detail screen for a result, with request code 203.
        row(1001).findViewById(R.id.thumb_button_fullscreen).performClick();
        ShadowActivity.IntentForResult detail = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(203, detail.requestCode);

        // The user pages to another sight on the detail screen and goes back.
        Sight last = sightAt(indexOf(1001) == 0 ? 1 : 0);
        // Hands the activity the detail screen's result as if it had just returned. The extra is a
        // different sight: index 1 when 1001 is first, otherwise index 0.
        shadowOf(main).receiveResult(detail.intent, Activity.RESULT_OK, new Intent().putExtra("currentSight", last));
        // Compared by identity with the adapter's instance.
        settle(() -> mapModel().getSelectedPoint() == last);
    }

    @Test
    public void thumbnailTapSelectsAndZoom18DrawsViewingWedge() throws Exception {
        openMap(47.990, 7.846, 47.997, 7.858);
        settle(() -> list.getChildCount() > 0);
        row(1001).performClick();
        settle(() -> mapModel().getSelectedPoint() != null);
        assertEquals(1001, mapModel().getSelectedPoint().getId());
        // The normal map type before zooming in, so the later switch is caused by the zoom.
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

        // The user zooms in on the selected sight.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(MINSTER, 18f));
        // Waiting for the hybrid type shows the activity has handled the zoom-18 camera change,
        // which is also when it draws the wedge.
        settle(() -> map.getMapType() == GoogleMap.MAP_TYPE_HYBRID);
        // The wedge: the sight, and 50 m out along its view direction (200) -/+ half its angle (60).
        Object wedge = field(mapModel(), "overlayPolygon");
        @SuppressWarnings("unchecked")
        List<LatLng> corners = (List<LatLng>) field(wedge, "points");
        // The wedge's first corner is the sight itself.
        assertEquals(MINSTER, corners.get(0));
        // computeHeading returns -180..180, so +360 and %360 bring it into 0..360. The expected
        // values are 200 − 60/2 = 170 and 200 + 60/2 = 230, each within half a degree.
        assertEquals(170, (SphericalUtil.computeHeading(MINSTER, corners.get(1)) + 360) % 360, 0.5);
        assertEquals(230, (SphericalUtil.computeHeading(MINSTER, corners.get(2)) + 360) % 360, 0.5);
        // The outer corner lies 50 m out, to within half a metre.
        assertEquals(50, SphericalUtil.computeDistanceBetween(MINSTER, corners.get(2)), 0.5);

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(MINSTER, 17f));
        // Below zoom 18 the map goes back to the normal type.
        settle(() -> map.getMapType() == GoogleMap.MAP_TYPE_NORMAL);
        // The wedge field is set back to null, not only hidden.
        assertNull(field(mapModel(), "overlayPolygon"));
    }

    /** What the app drew, read from where it keeps it (neither has a getter). */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField only searches the runtime class itself, not its superclasses, and
        // throws NoSuchFieldException if the field is renamed.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        // The field is private, so access has to be opened first.
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void cameraStopsInsideExtendedQueryBoundsDoNotAskTheServer() {
        openMap(47.990, 7.846, 47.997, 7.858);
        settle(() -> list.getChildCount() > 0);
        // Set only after the first load, so from here on any server request shows the error.
        BackendServer.setFailing(true);
        View root = main.getWindow().getDecorView();

        // A short pan stays inside the bounds queried first (padded by at least half a degree).
        touchMap(150, 150, 50, 150);
        settle(() -> true);
        // A 100 px drag moves the map a fraction of its 0.012° width. That stays well within half
        // a degree of padding, so no request is made and no error appears.
        assertFalse(hasText(root, "Serverfehler"));
        // The sights of the first load are still listed.
        assertTrue(list.getAdapter().getItemCount() > 0);

        // A jump of a degree north leaves them: the server is asked (and fails).
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.99, 7.85), 14f));
        // One degree north is past the padding, so the server is asked and the error text shows.
        settle(() -> hasText(root, "Serverfehler"));
    }

    @Test
    public void gridTapOpensSightDetail() {
        openMap(47.990, 7.846, 47.997, 7.858);
        settle(() -> list.getChildCount() > 0);
        // The grid button swaps the thumbnail strip for the grid and sets GRID mode.
        main.findViewById(R.id.sight_open_grid_textview_button).performClick();
        RecyclerView grid = main.findViewById(R.id.sight_grid_recycler_view);
        settle(() -> grid.getChildCount() > 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.sight_grid_layout).getVisibility());
        assertEquals(SightMapViewModel.ViewMode.GRID, mapModel().getMode().getValue());

        // Clicking the first grid cell opens the detail screen.
        grid.getChildAt(0).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        // Started intents without a component are skipped, so only an intent aimed at an activity
        // is checked.
        while (detail != null && detail.getComponent() == null) {
            detail = shadowOf(main).getNextStartedActivity(); // the permission request
        }
        assertEquals(SightDetailActivity.class.getName(), detail.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        List<Sight> sights = (List<Sight>) detail.getSerializableExtra("sights");
        // The detail gets the whole list plus a start index. The shown sight is the entry at that
        // index.
        Sight shown = sights.get(detail.getIntExtra("startPosition", -1));
        assertEquals(((com.quadatec.futurehistory.ui.views.tourlist.BaseSightAdapter) grid.getAdapter()).getSight(0).getId(),
                shown.getId());
    }

    @Test
    public void sortByTimeOrDistanceFromToolbarPopupReordersList() {
        // Granted before the activity opens, so it can ask for location updates from the start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Wider bounds, so more than five sights are listed and the two orders differ.
        openMap(47.985, 7.840, 47.999, 7.870);
        settle(() -> list.getChildCount() > 0);
        // The user turns on network location and comes back to the app.
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // The provider is switched on; pausing and resuming then replays the user's return, so the
        // activity's resume handling sees it enabled.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        controller.pause().resume();
        // The user stands at the Swabian Gate.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.99147);
        here.setLongitude(7.85553);
        here.setAccuracy(5f);
        here.setTime(System.currentTimeMillis());
        // Delivers the reading to the location manager's listeners, which triggers the distance
        // sort.
        shadowOf(locations).simulateLocation(here);
        settle(() -> byDistanceFrom(here));
        // Sight 1004 is the nearest to the Swabian Gate.
        assertEquals(1004, sightAt(0).getId());
        // The same list must not also happen to be in year order, or the switch to time sorting
        // would prove nothing.
        assertFalse(byYear());

        // Positions in the sort popup: 1 is time, 0 is distance.
        choose(1); // time
        settle(this::byYear);
        assertFalse(byDistanceFrom(here));
        choose(0); // distance
        settle(() -> byDistanceFrom(here));
        assertTrue(list.getAdapter().getItemCount() > 5);
    }

    /** Picks an item of the toolbar's sort popup. */
    private void choose(int position) {
        main.findViewById(R.id.toolbar_button_order_by).performClick();
        // Running the main looper lets the popup show before its list is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = findList(shadowOf(app).getLatestPopupWindow().getContentView());
        // performItemClick calls the list's item listener with the row view, its position and id,
        // as a real tap would.
        items.performItemClick(items.getChildAt(position), position, items.getItemIdAtPosition(position));
    }

    /**
     * True when distances never decrease; ties pass, and an empty list counts as sorted.
     */
    private boolean byDistanceFrom(Location here) {
        float previous = -1;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            float distance = here.distanceTo(location(sightAt(i)));
            if (distance < previous) {
                return false;
            }
            previous = distance;
        }
        return true;
    }

    private static Location location(Sight sight) {
        // The provider name is arbitrary: distanceTo only uses latitude and longitude.
        Location location = new Location("sight");
        location.setLatitude(sight.latitude);
        location.setLongitude(sight.longitude);
        return location;
    }

    /**
     * Non-decreasing years from index 1 on; lists of zero or one item count as sorted.
     */
    private boolean byYear() {
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            if (sightAt(i).getYear() < sightAt(i - 1).getYear()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Depth-first; returns the first ListView found, or null if there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
