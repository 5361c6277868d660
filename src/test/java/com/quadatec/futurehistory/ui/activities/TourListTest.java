/*
 * Drives the tour list under Robolectric the way a user does. The map's tours button starts the
 * list for a result. A card click swaps a detail or grid fragment into the list's fragment
 * container. A start or end button finishes the list with a result that returnToMap hands back to
 * the map. openTourList stores the map and openFromMap the intent it started, and returnToMap
 * needs both from the same opening. Purchases live in BillingServiceStandIn and are cleared after
 * every test.
 */
package com.quadatec.futurehistory.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.quadatec.futurehistory.FutureHistoryApplication;
import com.quadatec.futurehistory.Host;
import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.content.Tour;
import com.quadatec.futurehistory.data.TourPurchaseManager;
import com.quadatec.futurehistory.ui.fragments.TourDetailFragment;
import com.quadatec.futurehistory.ui.fragments.TourGridFragment;
import com.quadatec.futurehistory.ui.views.TourListBaseView;
import com.quadatec.futurehistory.ui.views.tourlist.TourListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.billing.BillingServiceStandIn;

/**
 * The tour catalogue from the map's tours button: its sections, the category grid, a tour's
 * detail with start / continue / end back to the map, and the purchase of a paid tour. A later run
 * of the app: the tutorial is done and the map was last left over Freiburg's old town.
 */
@RunWith(RobolectricTestRunner.class)
public class TourListTest {

    /**
     * The product the paid tour sells: once it is recorded as bought, tour 102's detail offers
     * start instead of purchase.
     */
    private static final String PAID_SKU = "tour_freiburg_premium";

    private FutureHistoryApplication app;
    private MainActivityMapView map;
    /**
     * The intent the map last started for the list; each opening overwrites it, and returnToMap
     * passes it back as the request the result answers.
     */
    private Intent toursIntent;

    @Before
    public void startBackend() throws Exception {
        app = Host.startBackend();
        app.getSettings().setHasFinishedMainTutorial(true);
        // Around the old town: the start points of tours 101-103 lie inside, 104's (east) outside.
        app.getSettings().setLastUserBounds(new LatLngBounds(new LatLng(47.985, 7.84), new LatLng(48.0, 7.86)));
    }

    @After
    public void stopBackend() throws Exception {
        // BillingServiceStandIn holds purchases statically across tests, so one left by
        // purchasedTourCanBeStarted would otherwise make tour 102 look bought in the next test.
        BillingServiceStandIn.clearPurchases();
        Host.stopBackend();
    }

    @Test
    public void toursButtonOpensSectionsAndMoreOpensCategoryGrid() throws Exception {
        TourListActivity list = openTourList();
        // The count in the title is the close-by section's: with the bounds from startBackend,
        // tours 101-103 start inside them, giving 3, not the four of all tours.
        assertEquals(list.getString(R.string.tour_list_title_prefix) + " | 3 tours", list.getTitle().toString());

        ViewGroup sections = list.findViewById(R.id.tourlist_container);
        assertEquals(3, sections.getChildCount());
        assertSection(sections.getChildAt(0), list.getString(R.string.tour_list_tours_close_by), 101, 102, 103);
        // Partners: every tour, commercial first, then guided with broadcast, then free ones.
        assertSection(sections.getChildAt(1), list.getString(R.string.tour_list_tours_of_partners), 102, 103, 101, 104);
        assertSection(sections.getChildAt(2), list.getString(R.string.tour_list_tours_more), 104);

        // A card row shows at most six tours and then the "more" item, which opens the grid of all
        // of the row's tours under the row's title.
        TourListBaseView partners = (TourListBaseView) sections.getChildAt(1);
        // Copying the four partner tours and appending the first three gives 102, 103, 101, 104,
        // 102, 103, 101: seven tours, one more than a row shows, so six cards plus the "more" item
        // make seven adapter items.
        List<Tour> tours = new ArrayList<>(partners.getTourAdapter().getTours());
        tours.addAll(tours.subList(0, 3));
        partners.setTours(tours, RecyclerView.HORIZONTAL);
        RecyclerView row = partners.findViewById(R.id.tourListRecyclerView);
        assertEquals(7, row.getAdapter().getItemCount());
        row.scrollToPosition(6);
        // The scroll is laid out on the next frame.
        row.measure(View.MeasureSpec.makeMeasureSpec(row.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(row.getHeight(), View.MeasureSpec.EXACTLY));
        // Measuring and laying out again at the current size places the views for the scrolled
        // positions; without it, findViewHolderForAdapterPosition(6) finds no holder.
        row.layout(row.getLeft(), row.getTop(), row.getRight(), row.getBottom());
        idle();
        RecyclerView.ViewHolder more = row.findViewHolderForAdapterPosition(6);
        // Position 6 must be the "more" item, view type 1, rather than a card for the seventh
        // tour.
        assertEquals(1, more.getItemViewType());
        more.itemView.performClick();
        idle();

        Fragment grid = list.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertTrue(grid instanceof TourGridFragment);
        assertEquals(list.getString(R.string.tour_list_tours_of_partners), list.getTitle().toString());
        RecyclerView cards = list.findViewById(R.id.toursGridRecyclerView);
        // The grid is not capped at six: it lists all seven of the row's tours, duplicates
        // included.
        assertEquals(7, cards.getAdapter().getItemCount());
        cards.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        // The first grid card is the first partner tour, 102, and its click replaces the grid with
        // that tour's detail.
        assertEquals(102, shownTour(list));
    }

    @Test
    public void freeTourDetailStartsTourModeAndEndsIt() throws Exception {
        TourListActivity list = openTourList();
        ViewGroup sections = list.findViewById(R.id.tourlist_container);
        RecyclerView moreRows = sections.getChildAt(2).findViewById(R.id.tourListRecyclerView);
        moreRows.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();

        // The detail: author, length, the HTML description as text, the type and the steps.
        assertEquals(104, shownTour(list));
        assertEquals("guide_ben", text(list, R.id.tourAuthor));
        assertEquals("Length: 5.2 km", text(list, R.id.tourDistance));
        assertEquals("By Bike along the Dreisam", list.getTitle().toString());
        // The main flavor shows the duration and travel mode in the list only.
        assertEquals(View.GONE, list.findViewById(R.id.tourDurationTimeContainer).getVisibility());
        RecyclerView steps = list.findViewById(R.id.tour_detail_recycler_view);
        // One header row for the description plus one row per step: four steps give five items.
        assertEquals(1 + 4, steps.getAdapter().getItemCount());
        String description = text(steps.getChildAt(0), R.id.tour_detail_list_header).trim();
        assertEquals("A free bike tour from the Charterhouse along the river to the station.", description);
        assertEquals("Charterhouse (1760)", text(steps.getChildAt(1), R.id.tour_step_title));
        // A free tour that is not running offers start only; continue, end and purchase stay gone.
        assertButtons(list, R.id.startTourButton);

        list.findViewById(R.id.startTourButton).performClick();
        // Start finishes the list with RESULT_OK, and the map learns the chosen tour only from
        // that result.
        returnToMap(list);
        assertEquals(104, map.getSelectedTour().getId());
        assertEquals(View.VISIBLE, map.findViewById(R.id.toolbar_container_with_selected_tour).getVisibility());
        assertTrue(text(map, R.id.toolbar_selected_tour_title).startsWith("By Bike along the Dreisam"));

        // The tours button now opens the running tour's detail: continue or end it.
        TourListActivity again = openFromMap();
        assertEquals(104, shownTour(again));
        assertButtons(again, R.id.continueTourButton, R.id.endTourButton);
        again.findViewById(R.id.endTourButton).performClick();
        returnToMap(again);
        // Ending the tour clears the map's selection, and the toolbar switches back to its no-tour
        // container.
        assertNull(map.getSelectedTour());
        assertEquals(View.VISIBLE, map.findViewById(R.id.toolbar_container_with_no_selected_tour).getVisibility());
    }

    @Test
    public void paidTourShowsPurchaseWhichTheStoreRefuses() throws Exception {
        TourListActivity list = openPaidTour();
        // The price arrives asynchronously from billing, so the button text is polled until it
        // carries the price.
        await(() -> text(list, R.id.purchaseButton).endsWith("2,99 €"));
        assertEquals("Buy this tour for 2,99 €", text(list, R.id.purchaseButton));
        assertEquals("Old Town Stories - 2,99 €", list.getTitle().toString());
        assertButtons(list, R.id.purchaseButton);

        list.findViewById(R.id.purchaseButton).performClick();
        idle();
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The refusal is shown as an alert and the list stays open; only the message's start and
        // its response part are checked.
        assertTrue(message, message.startsWith("Error: Error purchasing:") && message.contains("3:Billing unavailable"));
        assertFalse(list.isFinishing());
        assertButtons(list, R.id.purchaseButton);
        // The failed purchase records nothing with the process-wide purchase manager.
        assertFalse(TourPurchaseManager.INSTANCE.isSkuPurchased(PAID_SKU));
    }

    @Test
    public void purchasedTourCanBeStarted() throws Exception {
        // Recorded before the list opens, because the purchase manager keeps the first inventory
        // it is given.
        BillingServiceStandIn.addPurchase(PAID_SKU);
        TourListActivity list = openPaidTour();
        assertEquals("Old Town Stories", list.getTitle().toString());
        assertButtons(list, R.id.startTourButton);

        list.findViewById(R.id.startTourButton).performClick();
        returnToMap(list);
        // Once bought, the paid tour starts like a free one: the map selects 102 from the list's
        // result.
        assertEquals(102, map.getSelectedTour().getId());
    }

    @Test
    public void guidedBroadcastTourStartsThroughTheBroadcastScreen() throws Exception {
        TourListActivity list = openTourList();
        ViewGroup sections = list.findViewById(R.id.tourlist_container);
        RecyclerView partners = sections.getChildAt(1).findViewById(R.id.tourListRecyclerView);
        // Position 1 of the partner row is 103, the guided broadcast tour, which comes after the
        // commercial 102.
        partners.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertEquals(103, shownTour(list));
        list.findViewById(R.id.startTourButton).performClick();
        // Starting this tour opens TourAudioBroadcastActivity for a result instead of finishing
        // the list, so nothing goes back to the map yet.
        ShadowActivity.IntentForResult next = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(TourAudioBroadcastActivity.class.getName(), next.intent.getComponent().getClassName());
        assertFalse(list.isFinishing());
    }

    @Test
    public void downloadProgressLeavesAnEmptyMoreSectionAlone() throws Exception {
        // Around the whole town: no tour lies outside, so "more" lists none.
        app.getSettings().setLastUserBounds(new LatLngBounds(new LatLng(47.9, 7.7), new LatLng(48.1, 8.0)));
        TourListActivity list = openTourList();
        View more = ((ViewGroup) list.findViewById(R.id.tourlist_container)).getChildAt(2);
        assertEquals(View.VISIBLE, more.findViewById(R.id.noToursAvailableTextView).getVisibility());
        // A download running meanwhile reports its progress, as the download service does.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("com.quadatec.futurehistory.service.download")
                .putExtra("tourId", 101).putExtra("progress", 0.5f));
        // sendBroadcastSync has already run the receivers on this thread; idling then runs what
        // they posted, and the list must survive a progress update while its "more" section has no
        // cards.
        idle();
        assertFalse(list.isFinishing());
    }

    // ---------------------------------------------------------------- steps

    /** From the start screen to the map, then the map's tours button. */
    private TourListActivity openTourList() throws Exception {
        map = Host.startMap();
        return openFromMap();
    }

    private TourListActivity openFromMap() throws Exception {
        map.findViewById(R.id.toolbar_button_tours).performClick();
        ShadowActivity.IntentForResult started = shadowOf(map).getNextStartedActivityForResult();
        // The map starts the list for a result with request code 202; receiveResult later finds
        // that code again through this same intent.
        assertEquals(202, started.requestCode);
        toursIntent = started.intent;
        assertEquals(TourListActivity.class.getName(), toursIntent.getComponent().getClassName());
        TourListActivity list = Host.launch(toursIntent);
        // Runs what creating the activity posted, so sections and rows are laid out before the
        // test reads them.
        idle();
        return list;
    }

    private TourListActivity openPaidTour() throws Exception {
        TourListActivity list = openTourList();
        ViewGroup sections = list.findViewById(R.id.tourlist_container);
        RecyclerView partners = sections.getChildAt(1).findViewById(R.id.tourListRecyclerView);
        // Position 0 of the partner row is 102, the commercial tour sold under PAID_SKU.
        partners.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertEquals(102, shownTour(list));
        // The billing helper answers in the background: wait for the listing's price.
        await(() -> list.getTitle().toString().equals("Old Town Stories")
                || list.getTitle().toString().endsWith("€"));
        // The title ends up either as the bare name, when the tour is bought, or with the price;
        // either way the billing answer is in before the list is returned.
        return list;
    }

    /** The tour list's result goes back to the map, as Android hands it over. */
    private void returnToMap(Activity list) {
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // Robolectric delivers no result by itself: receiveResult calls the map's onActivityResult
        // with the request code recorded for toursIntent.
        shadowOf(map).receiveResult(toursIntent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        idle();
    }

    // ---------------------------------------------------------------- checks

    private static void assertSection(View section, String title, int... tourIds) {
        assertEquals(title + ":", text(section, R.id.tourCategoryTitle));
        TourListAdapter adapter = ((TourListBaseView) section).getTourAdapter();
        List<Integer> ids = new ArrayList<>();
        for (Tour tour : adapter.getTours()) {
            ids.add(tour.getId());
        }
        List<Integer> expected = new ArrayList<>();
        for (int id : tourIds) {
            expected.add(id);
        }
        // The order matters: the adapter's ids are compared one by one with the expected ones.
        assertEquals(expected, ids);
        // Fewer than seven tours: no "more" item.
        assertEquals(tourIds.length, adapter.getItemCount());
    }

    /** Exactly these of the four action buttons are visible. */
    private static void assertButtons(Activity list, int... visible) {
        // Each of these buttons must be VISIBLE when it is listed in visible and GONE otherwise,
        // never INVISIBLE.
        int[] all = {R.id.startTourButton, R.id.continueTourButton, R.id.endTourButton, R.id.purchaseButton};
        for (int id : all) {
            boolean shown = false;
            for (int v : visible) {
                shown |= v == id;
            }
            // The failure message is the button's resource name, so a mismatch says which button
            // is wrong.
            assertEquals(list.getResources().getResourceEntryName(id), shown ? View.VISIBLE : View.GONE,
                    list.findViewById(id).getVisibility());
        }
    }

    /** The id of the tour whose detail the list shows. */
    private static int shownTour(TourListActivity list) {
        Fragment fragment = list.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertTrue(String.valueOf(fragment), fragment instanceof TourDetailFragment);
        // The tour is read from the fragment's tourId argument, not from what the screen shows.
        return fragment.getArguments().getInt("tourId");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // In Robolectric's paused looper mode, posted work runs only when asked; this runs every
        // task due now without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to ten seconds of wall-clock time, for work done on background threads that idling
        // the looper cannot speed up.
        long end = System.currentTimeMillis() + 10_000;
        idle();
        // Checked before each wait, so an answer that is already in returns after one idle; each
        // 20 ms sleep is followed by an idle that runs what the background work posted.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        // Checked once more after the loop, so a timeout fails with this message instead of
        // returning silently.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /**
     * The purchase manager is process-wide and keeps the first inventory it is given; each test
     * starts as a fresh app process would, with none.
     */
}
