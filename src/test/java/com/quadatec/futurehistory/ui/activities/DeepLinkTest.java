/*
 * Checks that links into the app reach the right screen the way the platform would route them.
 * Each URL is first resolved through the app's manifest into an explicit intent and launched as
 * DynamicLinkActivity. The intent that screen starts is then followed screen by screen with
 * Host.launch, and Host.awaitStartedActivity waits for screens that load data first. Host starts a
 * backend before every test and stops it after, so the loader screens make real requests. Links
 * inside tour texts are checked apart from this path, by sending a touch release straight to
 * LinkTouchHandler over a one-character linked text.
 */
package com.quadatec.futurehistory.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quadatec.futurehistory.FutureHistoryApplication;
import com.quadatec.futurehistory.Host;
import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.content.Sight;
import com.quadatec.futurehistory.data2.LinkTouchHandler;
import com.quadatec.futurehistory.ui.fragments.TourDetailFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.backend.BackendServer;

import java.util.List;


/**
 * Links into the app, delivered as Android delivers them (a VIEW intent resolved through the
 * manifest's filter): tour links, sight links, other links; and the links inside tour texts.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    /**
     * Set before every test; resolve asks its package manager for the target and compares the
     * result with its package name.
     */
    private FutureHistoryApplication app;

    @Before
    public void startBackend() {
        // Host.startBackend returns the application that the links are resolved against.
        app = Host.startBackend();
    }

    @After
    public void stopBackend() {
        Host.stopBackend();
    }

    @Test
    public void tourLinkStartsAppOnThatTour() throws Exception {
        // A tour link does not go straight to the map: DynamicLinkActivity first hands over to
        // StartActivity, which loads the app's data and then starts the map, within the 15 seconds
        // allowed.
        DynamicLinkActivity link = open("https://www.tourguide.example/de/tour?tour_id=104");
        Intent start = shadowOf(link).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());

        StartActivity loader = Host.launch(start);
        Intent main = Host.awaitStartedActivity(loader, 15_000);
        assertEquals(MainActivityMapView.class.getName(), main.getComponent().getClassName());
        ActivityController<MainActivityMapView> controller = Robolectric.buildActivity(MainActivityMapView.class, main).setup();
        MainActivityMapView map = controller.get();
        // Idling the main looper runs the map's posted startup work, so the activities it starts
        // are recorded before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Under the location permission request (started last) lies the tour list the map opened.
        Intent tours = shadowOf(map).getNextStartedActivity();
        // Intents with no component, such as the implicit permission request, are skipped until
        // the first explicit one turns up.
        while (tours != null && tours.getComponent() == null) {
            tours = shadowOf(map).getNextStartedActivity();
        }
        assertEquals(TourListActivity.class.getName(), tours.getComponent().getClassName());
        TourListActivity list = Host.launch(tours);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = list.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertTrue(String.valueOf(shown), shown instanceof TourDetailFragment);
        // The query parameter's value 104 must reach the detail fragment as its "tourId" argument.
        assertEquals(104, shown.getArguments().getInt("tourId"));
        // Stops the location updates the app's (process-wide) sights manager keeps.
        controller.pause().stop().destroy();
    }

    @Test
    public void sightLinkLoadsSightAndOpensDetail() throws Exception {
        // The link the detail screen's share button sends.
        DynamicLinkActivity link = open("https://www.tourguide.example/de/node/1022");
        // A node link goes to LinkToNodeActivity, which loads sight 1022 from the backend and only
        // then starts the detail screen, so the wait covers that request.
        LinkToNodeActivity loader = Host.launch(shadowOf(link).getNextStartedActivity());
        Intent detail = Host.awaitStartedActivity(loader, 10_000);
        assertEquals(SightDetailActivity.class.getName(), detail.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        List<Sight> sights = (List<Sight>) detail.getSerializableExtra("sights");
        // The detail screen receives a list of sights plus an index into it; the sight at
        // startPosition must be 1022, and a missing extra (-1) would throw here.
        assertEquals(1022, sights.get(detail.getIntExtra("startPosition", -1)).getId());
        // The detail screen must also build with that intent.
        assertNotNull(Host.launch(detail));
    }

    @Test
    public void sightLinkRestoredMidLoadLoadsAgain() throws Exception {
        // Only the intent is kept, because both instances below are built from it, just as the
        // platform hands the same intent to a recreated screen.
        Intent intent = shadowOf(open("https://www.tourguide.example/de/node/1022")).getNextStartedActivity();
        Bundle saved = new Bundle();
        // The first load never returns a sight: the process is killed mid-load (its error aside).
        BackendServer.setFailing(true);
        // The state is saved right after create, while the failing load is still running; the
        // retry button turning visible shows that this load has ended without a sight.
        LinkToNodeActivity first = Robolectric.buildActivity(LinkToNodeActivity.class, intent).create().saveInstanceState(saved).get();
        awaitVisible(first.findViewById(R.id.node_link_load_retry));
        // Failures are turned off before the second instance, so its load can succeed.
        BackendServer.setFailing(false);
        // Android starts the screen again with its saved state.
        LinkToNodeActivity loader = Robolectric.buildActivity(LinkToNodeActivity.class, intent).setup(saved).get();
        Intent detail = Host.awaitStartedActivity(loader, 10_000);
        assertEquals(SightDetailActivity.class.getName(), detail.getComponent().getClassName());
    }

    @Test
    public void unknownSightShowsErrorAndRetry() throws Exception {
        // The backend knows no sight 9999, so the load ends in the error state.
        DynamicLinkActivity link = open("https://www.tourguide.example/de/node/9999");
        LinkToNodeActivity loader = Host.launch(shadowOf(link).getNextStartedActivity());
        TextView text = loader.findViewById(R.id.node_link_load_text);
        View retry = loader.findViewById(R.id.node_link_load_retry);
        awaitVisible(retry);
        // Without a sight, no screen is started.
        assertNull(shadowOf(loader).getNextStartedActivity());
        assertEquals(loader.getString(R.string.load_data_error_loading_data), text.getText().toString());
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(View.GONE, loader.findViewById(R.id.node_link_load_progress).getVisibility());

        // The retry loads again: still unknown, so the error and the button come back.
        retry.performClick();
        // Right after the click the progress view shows again, so the retry really does start a
        // second load.
        assertEquals(View.VISIBLE, loader.findViewById(R.id.node_link_load_progress).getVisibility());
        awaitVisible(retry);
        assertNull(shadowOf(loader).getNextStartedActivity());
    }

    @Test
    public void otherLinkOpensInWebView() throws Exception {
        String url = "https://www.app-site.example/de/impressum";
        DynamicLinkActivity link = open(url);
        Intent web = shadowOf(link).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        // The title extra is the last path segment of the link.
        assertEquals("impressum", web.getStringExtra("title"));
        WebviewActivity page = Host.launch(web);
        // The web view loads the full link, unchanged.
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void filterTakesOnlyTheAppsHostsAndBadTourIdGoesHome() throws Exception {
        // Links of other sites are not the app's.
        assertNull(resolve("https://www.other.example/de/node/1022"));

        // A tour id that is not a number sends the link to the map instead of a tour.
        DynamicLinkActivity link = open("https://www.tourguide.example/de/tour?tour_id=abc");
        Intent home = shadowOf(link).getNextStartedActivity();
        assertEquals(MainActivityMapView.class.getName(), home.getComponent().getClassName());
        // The default passed is true, so reading false proves that the extra was set to false.
        assertEquals(false, home.getBooleanExtra("startOffline", true));
    }

    @Test
    public void linksInTourTextsOpenSightsOrViewer() throws Exception {
        // The tour texts' handler gets its screen as context.
        TourListActivity screen = Robolectric.buildActivity(TourListActivity.class).setup().get();
        // The fixed size of 200 by 100 matches tap's measure and layout, so the single character
        // sits at the touch point (1, 1).
        TextView text = new TextView(screen);
        text.setLayoutParams(new ViewGroup.LayoutParams(200, 100));
        LinkTouchHandler handler = new LinkTouchHandler(screen);

        // The test expects the node id 123 from "/node/12-a3", that is, the digits 1, 2 and 3
        // without the other characters.
        assertTrue(tap(handler, text, "/node/12-a3"));
        Intent node = shadowOf(screen).getNextStartedActivity();
        assertEquals(LinkToNodeActivity.class.getName(), node.getComponent().getClassName());
        assertEquals(123, node.getIntExtra("nodeId", -1));

        // A full link to another site gets a plain VIEW intent with the link as its data, not an
        // app screen.
        assertTrue(tap(handler, text, "https://www.other.example/page"));
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://www.other.example/page"), view.getData());

        // A node link without digits opens nothing.
        assertEquals(false, tap(handler, text, "/node/abc"));
        // The false result comes with no started activity at all.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** The intent Android would deliver for the link, resolved through the app's manifest. */
    private Intent resolve(String url) {
        // The BROWSABLE category is added the way links from a browser carry it, so only manifest
        // filters that declare it can match.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = app.getPackageManager().resolveActivity(view, 0);
        // Null covers both no match and a match in another package, so links of hosts outside the
        // app's filters come back as null.
        if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) {
            return null;
        }
        // The explicit class name makes the intent launchable by Host.launch without resolving it
        // again.
        return view.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    private DynamicLinkActivity open(String url) throws Exception {
        Intent intent = resolve(url);
        assertNotNull(url, intent);
        // Every link the app accepts must enter through DynamicLinkActivity; only that screen
        // decides where the link goes.
        assertEquals(DynamicLinkActivity.class.getName(), intent.getComponent().getClassName());
        return Host.launch(intent);
    }

    private static void awaitVisible(View view) throws InterruptedException {
        // Polls up to 500 times, 20 ms apart (about 10 s), and idles the main looper each round so
        // UI updates posted by a background load get to run.
        for (int i = 0; i < 500 && view.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // If the loop ran out, the view is still hidden and the test fails here.
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    /** Releases a touch on the text, whose only character carries the link. */
    private static boolean tap(LinkTouchHandler handler, TextView text, String url) {
        SpannableString spannable = new SpannableString("x");
        // The span covers the whole text, from 0 to 1, with no flags.
        spannable.setSpan(new URLSpan(url), 0, 1, 0);
        text.setText(spannable);
        // Measuring and laying out at exactly 200 by 100 gives the text view a layout; without
        // one, the handler cannot map the touch to a character.
        text.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        text.layout(0, 0, 200, 100);
        long now = SystemClock.uptimeMillis();
        // A release at (1, 1) falls on the first and only character; the meta state is 0.
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0);
        // Returns the handler's answer, which the tests expect to be true when a link was opened
        // and false when nothing was.
        return handler.onTouchEvent(text, spannable, up);
    }
}
