/*
 * Checks the launch routing end to end under Robolectric, with no backend started. Each step
 * captures the intent that one activity started and hands it to Host.launch, which yields the next
 * activity, so the next screen is only reached through the previous one. The pager's Next and
 * Previous buttons and the Skip/Done button are driven by clicks. After each page change the main
 * looper is idled before the pager is read. The last test marks the main tutorial as finished in
 * the app settings before the splash screen is built, so the splash screen routes straight to the
 * startup screen.
 */
package com.quadatec.futurehistory.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.quadatec.futurehistory.FutureHistoryApplication;
import com.quadatec.futurehistory.Host;
import com.quadatec.futurehistory.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launch routing: first run through the tutorial and the welcome screen, later runs straight to
 * the startup screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

    @Test
    public void firstRunWalksTutorialAndWelcomeToStart() throws Exception {
        // A fresh application has not finished the main tutorial, so the splash screen's first
        // started activity must be the tutorial.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent tutorialIntent = shadowOf(splash).getNextStartedActivity();
        assertEquals(IntroductionTutorialActivity.class.getName(), tutorialIntent.getComponent().getClassName());

        IntroductionTutorialActivity tutorial = Host.launch(tutorialIntent);
        ViewPager pager = tutorial.findViewById(R.id.pager);
        // The expected page count is taken from this title array, so the check holds only while
        // the tutorial built from the splash intent uses pages of the same length.
        int pages = tutorial.getResources().getStringArray(R.array.intro_tutorial_scenario_c_titles).length;
        // The pages come from the resource arrays, plus the trailing empty page.
        assertEquals(pages + 1, pager.getAdapter().getCount());
        // On page 0 there is nothing to go back to, so Previous starts hidden.
        assertEquals(View.GONE, tutorial.findViewById(R.id.tutorial_pager_previous_button).getVisibility());

        tutorial.findViewById(R.id.tutorial_pager_next_button).performClick();
        // Page changes and button visibility are applied through tasks queued on the main looper,
        // so they must run before the current item is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tutorial_pager_previous_button).getVisibility());
        tutorial.findViewById(R.id.tutorial_pager_previous_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());

        // Pressed on page 0 this button acts as Skip: it closes the tutorial and continues the
        // first-run chain to the welcome screen.
        tutorial.findViewById(R.id.tutorial_skip_or_done_button).performClick();
        assertTrue(tutorial.isFinishing());
        Intent welcomeIntent = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcomeIntent.getComponent().getClassName());

        WelcomeActivity welcome = Host.launch(welcomeIntent);
        shadowOf(Looper.getMainLooper()).idle();
        welcome.findViewById(R.id.continue_button).performClick();
        Intent startIntent = shadowOf(welcome).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), startIntent.getComponent().getClassName());

        StartActivity start = Host.launch(startIntent);
        // Nothing is loaded here, since no backend runs in this test, so only a non-empty loading
        // text shows that the startup screen came up.
        assertTrue(((TextView) start.findViewById(R.id.start_load_text)).getText().length() > 0);
    }

    @Test
    public void lastTutorialPageFinishesWithDone() throws Exception {
        IntroductionTutorialActivity tutorial = Robolectric.buildActivity(IntroductionTutorialActivity.class,
                IntroductionTutorialActivity.createIntent(RuntimeEnvironment.getApplication(),
                        IntroductionTutorialActivity.ScenarioType.WITHOUT_DEEPLINK, false)).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.pager);
        TextView done = tutorial.findViewById(R.id.tutorial_skip_or_done_button);
        // The adapter holds one trailing empty page, so the last titled page has index count minus
        // 2; with 4 titles the count is 5, and 3 clicks move from page 0 to page 3.
        int last = pager.getAdapter().getCount() - 2;
        for (int i = 0; i < last; i++) {
            tutorial.findViewById(R.id.tutorial_pager_next_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On the last titled page the Skip/Done button shows the finish text instead of Skip.
        assertEquals(tutorial.getString(R.string.intro_tutorial_finish_button_text), done.getText().toString());
        tutorial.findViewById(R.id.tutorial_pager_next_button).performClick();
        // Without "start the app" (the replay from the drawer) the tutorial only closes.
        assertTrue(tutorial.isFinishing());
        // The false argument given to createIntent is why no next activity is started.
        assertEquals(null, shadowOf(tutorial).getNextStartedActivity());
    }

    @Test
    public void laterRunOpensStartDirectly() {
        ((FutureHistoryApplication) RuntimeEnvironment.getApplication()).getSettings().setHasFinishedMainTutorial(true);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
    }
}
