/*
 * Drives the sights filter from the main map. Setup boots the app through StartActivity, builds
 * the map, moves its camera over Freiburg and waits until the application-wide SightsManager has
 * sights and markers and the map's list shows them. Each test opens FilterActivity through the
 * toolbar button and reads its live title, counts, year range and reset button. To apply a filter,
 * the test hands the filter's result back to the map itself through returnToMap and then checks
 * the list adapter, the manager's markers and the toolbar icon. openFilter records the intent that
 * returnToMap sends back, so each returnToMap call must follow an openFilter call.
 */
package com.quadatec.futurehistory.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.quadatec.futurehistory.FutureHistoryApplication;
import com.quadatec.futurehistory.Host;
import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.content.Sight;
import com.quadatec.futurehistory.data2.SightsManager;
import com.quadatec.futurehistory.ui.views.buttons.FutureFilterCheckBox;

import io.apptik.widget.MultiSlider;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;


/**
 * The sights filter, opened from the map's toolbar: its year range, categories, functions and
 * authors with counts, the live title, and apply / reset as the map's markers and list show them.
 * The map looks at the whole of Freiburg, where the 15 free sights of the backend stand-in lie
 * (years 1745-2002; 14 with English audio, 3 with video; 5 by editor_anna, 10 by guide_ben).
 */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {

    private FutureHistoryApplication app;
    /**
     * Kept so the helpers can move the map through pause, stop, restart and resume around each
     * filter visit.
     */
    private ActivityController<MainActivityMapView> mapController;
    private MainActivityMapView map;

    @Before
    public void startBackend() throws Exception {
        app = Host.startBackend();

        // The app's start (taxonomy and tours), then its main map, panned over Freiburg.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // StartActivity starts the main map only after its loads are done, within the 15 seconds
        // allowed.
        Intent main = Host.awaitStartedActivity(start, 15_000);
        mapController = Robolectric.buildActivity(MainActivityMapView.class, main).setup();
        map = mapController.get();
        idle();
        SupportMapFragment mapFragment = (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map);
        // The callback runs once the map is ready and moves the camera to 47.9938, 7.8633 at zoom
        // 12.5; the counts asserted below assume that every sight lies in this view.
        mapFragment.getMapAsync(googleMap -> googleMap.moveCamera(
                CameraUpdateFactory.newLatLngZoom(new LatLng(47.9938, 7.8633), 12.5f)));
        // Waits up to 400 rounds of 30 ms (about 12 s) until the manager has sights, markers exist
        // and the list adapter has items, all three.
        for (int i = 0; i < 400 && (sights().countAll() == 0 || sights().markers.size() == 0
                || list().getAdapter().getItemCount() == 0); i++) {
            idle();
            Thread.sleep(30);
        }
        idle();
    }

    @After
    public void stopBackend() {
        Host.stopBackend();
    }

    @Test
    public void filterShowsCountsOfLoadedSightsAndUpdatesLive() throws Exception {
        FilterActivity filter = openFilter();
        // With no filter in force, the title gives only the total of the sights in the map area.
        assertEquals("Within the map area: 15 sights", filter.getTitle().toString());
        // The range spans the earliest and latest years of the loaded sights, joined by an en
        // dash.
        assertEquals("1745 – 2002", text(filter, R.id.filter_year_range));
        // Category labels come in layout order, each with the number of loaded sights in it.
        assertEquals(List.of("Kirchen (2)", "Stadttore (2)", "Gebäude (5)", "Plätze (3)", "Natur und Aussicht (6)"),
                labels(filter, R.id.filter_categories_layout));
        assertEquals(List.of("With audio (14)", "With video (3)", "With image slider (15)"),
                labels(filter, R.id.filter_functions_layout));
        // Author labels are compared sorted, so their order in the layout does not matter.
        assertEquals(List.of("editor_anna (5)", "guide_ben (10)"), sorted(labels(filter, R.id.filter_authors_layout)));
        // The reset button stays hidden while no filter is set.
        assertEquals(View.GONE, filter.findViewById(R.id.filter_reset).getVisibility());

        box(filter, R.id.filter_functions_layout, "With video").performClick();
        // The title changes on the click itself, before apply, to "3 of 15".
        assertEquals("Within the map area: 3 of 15 sights", filter.getTitle().toString());
        assertEquals(View.VISIBLE, filter.findViewById(R.id.filter_reset).getVisibility());

        // The year range narrows too: from 1900 on only 1022 (2002) keeps its video.
        MultiSlider years = filter.findViewById(R.id.filter_year_seekbar);
        // Moving the lower thumb narrows the range at once; together with the video filter this
        // leaves 1 of 15.
        years.getThumb(0).setValue(1900);
        assertEquals("1900 – 2002", text(filter, R.id.filter_year_range));
        assertEquals("Within the map area: 1 of 15 sights", filter.getTitle().toString());

        // Nothing in the map is changed before apply.
        assertEquals(15, list().getAdapter().getItemCount());
    }

    @Test
    public void applyNarrowsMapMarkersAndListAndResetBringsAllBack() throws Exception {
        // The icon text is recorded before any filter so it can be compared after the reset.
        String noFilterIcon = filterIcon();
        assertEquals(15, list().getAdapter().getItemCount());
        assertEquals(15, sights().markers.size());

        FilterActivity filter = openFilter();
        filter.findViewById(R.id.filter_authors_toggle).performClick();
        box(filter, R.id.filter_authors_layout, "guide_ben").performClick();
        // Apply finishes the filter; its result reaches the map only through returnToMap.
        filter.findViewById(R.id.filter_button_apply).performClick();
        returnToMap(filter);

        assertEquals(10, list().getAdapter().getItemCount());
        assertEquals(10, sights().markers.size());
        // Every sight still in the manager has this author and a marker keyed by its id.
        for (Sight sight : sights().sights) {
            assertEquals("guide_ben", sight.getUserName());
            assertNotNull(sights().markers.get(sight.getId()));
        }
        // The toolbar's filter button shows the kind of filter in force: authors only.
        assertEquals(map.getString(R.string.material_icon_group), filterIcon());

        // Opened again, the filter shows what is in force; reset and apply bring every sight back.
        filter = openFilter();
        // A reopened filter starts from the filter in force, so the box is already ticked and the
        // count is already 10.
        assertTrue(box(filter, R.id.filter_authors_layout, "guide_ben").isChecked());
        assertEquals("Within the map area: 10 of 15 sights", filter.getTitle().toString());
        filter.findViewById(R.id.filter_reset).performClick();
        assertEquals("Within the map area: 15 sights", filter.getTitle().toString());
        // The reset alone changes only the filter screen; apply is still needed to bring all 15
        // back to the map.
        filter.findViewById(R.id.filter_button_apply).performClick();
        returnToMap(filter);

        assertEquals(15, list().getAdapter().getItemCount());
        assertEquals(15, sights().markers.size());
        assertEquals(noFilterIcon, filterIcon());
    }

    @Test
    public void categoriesMustAllMatchAuthorsAnyAndAnEmptyResultWarnsOnce() throws Exception {
        FilterActivity filter = openFilter();
        filter.findViewById(R.id.filter_categories_toggle).performClick();
        filter.findViewById(R.id.filter_authors_toggle).performClick();

        // Two categories: only sights that have both (1033).
        box(filter, R.id.filter_categories_layout, "Natur und Aussicht").performClick();
        box(filter, R.id.filter_categories_layout, "Plätze").performClick();
        assertEquals("Within the map area: 1 of 15 sights", filter.getTitle().toString());
        // The chosen categories are sorted before comparing, so the order they show in the title
        // does not matter.
        assertEquals("Categories | Natur und Aussicht | Plätze", sortedTitle(text(filter, R.id.filter_categories_title)));

        // Two authors: sights of either one.
        box(filter, R.id.filter_categories_layout, "Plätze").performClick();
        // Authors combine with OR: with only the nature category left, ticking both authors gives
        // 6 of 15, the 6 nature sights, because between them the two authors own all 15 sights (5
        // + 10).
        box(filter, R.id.filter_authors_layout, "guide_ben").performClick();
        box(filter, R.id.filter_authors_layout, "editor_anna").performClick();
        assertEquals("Within the map area: 6 of 15 sights", filter.getTitle().toString());

        // Nature sights by editor_anna: none, so one warning.
        box(filter, R.id.filter_authors_layout, "guide_ben").performClick();
        // Unticking the other author leaves the nature sights of one author, of which there are
        // none.
        assertEquals("Within the map area: 0 of 15 sights", filter.getTitle().toString());
        assertTrue(snackbarShown(filter));
        // Idling 5 seconds of main-looper time lets the snackbar's display time pass, so it is
        // gone.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertEquals(false, snackbarShown(filter));
        // Still empty after a further narrowing: no second warning; empty again after a match: warned again.
        box(filter, R.id.filter_functions_layout, "With audio").performClick();
        // The result was already empty before this further narrowing, so no new snackbar shows.
        assertEquals(false, snackbarShown(filter));
        // Unticking and ticking the author again passes through a non-empty result, so coming back
        // to zero warns once more.
        box(filter, R.id.filter_authors_layout, "editor_anna").performClick();
        box(filter, R.id.filter_authors_layout, "editor_anna").performClick();
        assertTrue(snackbarShown(filter));

        // The year thumbs back at the slider's ends leave no year bound in force.
        MultiSlider years = filter.findViewById(R.id.filter_year_seekbar);
        // The reset first clears the earlier filters, so that only the year bound is in force.
        filter.findViewById(R.id.filter_reset).performClick();
        years.getThumb(1).setValue(1800);
        assertEquals(View.VISIBLE, filter.findViewById(R.id.filter_reset).getVisibility());
        // 2002 is the slider's upper end, so with the thumb back there no bound is left in force
        // and reset hides again.
        years.getThumb(1).setValue(2002);
        assertEquals(View.GONE, filter.findViewById(R.id.filter_reset).getVisibility());
        assertEquals("Within the map area: 15 sights", filter.getTitle().toString());
    }

    // ---- helpers ----

    private FilterActivity openFilter() throws Exception {
        // The toolbar button starts the filter for a result instead of a plain start.
        map.findViewById(R.id.toolbar_button_filter).performClick();
        ShadowActivity.IntentForResult started = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(FilterActivity.class.getName(), started.intent.getComponent().getClassName());
        // The result comes back under request code 200, so the map's check of the result depends
        // on this number.
        assertEquals(200, started.requestCode);
        // The map is paused and stopped as if the filter now covered it.
        mapController.pause().stop();
        FilterActivity filter = Host.launch(started.intent);
        idle();
        // Stored for returnToMap, which sends it back as the request the result answers.
        lastFilterIntent = started.intent;
        return filter;
    }

    private Intent lastFilterIntent;

    /** The filter closes; the map comes back to the front with the filter's result. */
    private void returnToMap(FilterActivity filter) {
        // Apply and reset are expected to finish the filter themselves.
        assertTrue(filter.isFinishing());
        // The order follows the platform's: restart, then the result, then resume, so the map has
        // the result before onResume runs.
        mapController.restart();
        shadowOf(map).receiveResult(lastFilterIntent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        mapController.resume();
        idle();
    }

    private SightsManager sights() {
        // The manager belongs to the application, so it is the same instance the map fills and
        // draws its markers from.
        return app.getSightsManager();
    }

    private RecyclerView list() {
        return map.findViewById(R.id.sight_list_recycler_view);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> labels(Activity activity, int layoutId) {
        ViewGroup layout = activity.findViewById(layoutId);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            labels.add(((TextView) layout.getChildAt(i)).getText().toString());
        }
        return labels;
    }

    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        // A null comparator sorts the strings in their natural order.
        copy.sort(null);
        return copy;
    }

    private static String sortedTitle(String title) {
        // Splits on " | "; the first part, the heading, stays in front and the rest is sorted, so
        // "Categories | Plätze | Natur und Aussicht" becomes "Categories | Natur und Aussicht |
        // Plätze".
        String[] parts = title.split(" \\| ");
        List<String> rest = new ArrayList<>(List.of(parts).subList(1, parts.length));
        rest.sort(null);
        return parts[0] + " | " + String.join(" | ", rest);
    }

    private static FutureFilterCheckBox box(Activity activity, int layoutId, String label) {
        ViewGroup layout = activity.findViewById(layoutId);
        for (int i = 0; i < layout.getChildCount(); i++) {
            FutureFilterCheckBox box = (FutureFilterCheckBox) layout.getChildAt(i);
            // The label is matched together with " (", so "With audio" matches "With audio (14)"
            // and no other label that merely starts with the same words.
            if (box.getText().toString().startsWith(label + " (")) {
                return box;
            }
        }
        // An unknown label fails the test instead of returning null.
        throw new AssertionError("no box " + label);
    }

    /** Whether a snackbar shows in the activity's window. */
    private static boolean snackbarShown(Activity activity) {
        // Idling first runs any pending show or dismiss before the view tree is searched.
        idle();
        return findSnackbarView(activity.getWindow().getDecorView()) != null;
    }

    private String filterIcon() {
        return ((TextView) map.filterButton.findViewById(R.id.toolbar_button_icon)).getText().toString();
    }

    private static View findSnackbarView(View view) {
        // A depth-first search of the window's view tree; the first SnackbarLayout found counts as
        // a shown snackbar.
        if (view instanceof Snackbar.SnackbarLayout) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findSnackbarView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
