/*
 * Tests the rating prompt by starting the map screen again and again with the intent the start
 * screen produced, and searching each start's launched activities for the rating screen. Timing is
 * controlled by rewriting the last-reminder time, in seconds, in the default shared preferences.
 * The prompt first appears on the tenth start, then at least three days apart, and after "no" it
 * stops.
 */
package com.quadatec.futurehistory.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.quadatec.futurehistory.FutureHistoryApplication;
import com.quadatec.futurehistory.Host;
import com.quadatec.futurehistory.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/**
 * The rating prompt the main screen shows after its counted starts: yes opens the store, no ends it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRatingActivityTest {

    private FutureHistoryApplication app;
    private Intent mainIntent;

    @Before
    public void loadTours() throws Exception {
        app = Host.startBackend();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Captured once and reused, so every startMain counts as another start of the same main
        // screen.
        mainIntent = Host.awaitStartedActivity(start, 15_000);
    }

    @After
    public void stopBackend() {
        Host.stopBackend();
    }

    /** Starts the main screen once more; returns the rating screen's intent when it asked for one. */
    private Intent startMain() {
        MainActivityMapView main = Robolectric.buildActivity(MainActivityMapView.class, mainIntent).setup().get();
        // Drains all activities this start launched and returns the first one aimed at the rating
        // screen; if none is found, the result is null.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null
                    && AppRatingActivity.class.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    /** The prompt's last showing was that many days ago. */
    private void lastShownDaysAgo(int days) {
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putLong("SETTING_LAST_REMIND_TIME", System.currentTimeMillis() / 1000 - days * 86_400L).commit();
    }

    @Test
    public void promptAfterTenStartsAndYesOpensStore() throws Exception {
        // Starts 1 to 9 must not prompt; the message names the start that failed.
        for (int i = 1; i < 10; i++) {
            assertEquals("start " + i, null, startMain());
        }
        Intent prompt = startMain();
        AppRatingActivity rating = Host.launch(prompt);
        rating.findViewById(R.id.app_rating_yes_button).performClick();
        Intent store = shadowOf(rating).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        // After the first showing it comes back at most every three days.
        assertEquals(null, startMain());
        lastShownDaysAgo(4);
        assertTrue(startMain() != null);
    }

    @Test
    public void noStopsThePromptForGood() throws Exception {
        // With this mode on and the last showing four days back, the very first start already
        // prompts.
        app.getSettings().setRemindMode(true);
        lastShownDaysAgo(4);
        AppRatingActivity rating = Host.launch(startMain());
        rating.findViewById(R.id.app_rating_no_button).performClick();
        assertTrue(rating.isFinishing());
        // "No" only closes the prompt: nothing else is launched.
        assertFalse(shadowOf(rating).getNextStartedActivity() != null);

        lastShownDaysAgo(30);
        // Even 30 days later the prompt stays away.
        assertEquals(null, startMain());
    }
}
