/*
 * Robolectric tests that open SightDetailActivity for tour 101 (or 102, or a plain sight list)
 * against the backend Host starts before each test and stops after it. open() builds the screen
 * through setup() and drains the main looper, so every assertion sees the state after all posted
 * start-up work. Tests act on the screen through clicks, synthetic MotionEvents and frames(),
 * which advances the looper in 16 ms steps and draws the window each time. They then check what it
 * shows (counter, title, audio source, chrome visibility), its result intent, and the intents and
 * request codes it starts.
 */
package com.quadatec.futurehistory.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.quadatec.futurehistory.FutureHistoryApplication;
import com.quadatec.futurehistory.Host;
import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.content.Sight;
import com.quadatec.futurehistory.content.Tour;
import com.quadatec.futurehistory.ui.views.DetailImageView;
import com.quadatec.futurehistory.ui.views.buttons.SliderButton;
import com.quadatec.futurehistory.ui.views.sights.EyeMenuView;
import com.quadatec.futurehistory.ui.views.sights.SightDetailBottomMenuView;
import com.quadatec.futurehistory.ui.views.sights.SightDetailViewPager;
import com.quadatec.futurehistory.download.TourFiles;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;


/**
 * The sight detail screen, opened with the sights of tour 101 as the backend stand-in serves them:
 * paging, back, the image comparison, the audio player bar and the menus' intents.
 */
@RunWith(RobolectricTestRunner.class)
public class SightDetailTest {

    /**
     * Set afresh by startBackend before every test; tests use it to build intents and to reach the
     * settings and the sights manager.
     */
    private FutureHistoryApplication app;

    @Before
    public void startBackend() {
        // Runs before every test, so each test opens its screens on a backend of its own.
        app = Host.startBackend();
    }

    @After
    public void stopBackend() {
        // Paired with startBackend so that one test's backend does not outlive it and leak into
        // the next.
        Host.stopBackend();
    }



    /**
     * setup() runs create, start, post-create, resume and visible, so the view hierarchy is
     * attached and laid out before any lookup.
     */
    private static SightDetailActivity open(Intent intent) {
        SightDetailActivity detail = Robolectric.buildActivity(SightDetailActivity.class, intent).setup().get();
        // Drains runnables posted during start-up, such as adapter and dialog work; without it the
        // counter or the first page could still be empty when a test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return detail;
    }

    /** Lets the screen animate for ms: the main looper runs and the window draws its frames. */
    private static void frames(Activity activity, int ms) {
        // The decor view must already be laid out: Bitmap.createBitmap rejects a zero width or
        // height.
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Rounds up to whole 16 ms steps. frames(detail, 100) runs t = 0, 16, …, 96, which is 7
        // steps or 112 ms of looper time.
        for (int t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Drawing the hierarchy calls each view's draw code as a real frame would, which
            // advancing the looper alone does not.
            root.draw(canvas);
        }
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if the
        // activity has no such view.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        // Same as the activity overload but scoped to a subtree, so ids repeated on other pages or
        // in other bars are not picked up.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The image comparison's divider button on a page. */
    private static SliderButton slider(View page) {
        // Only the image view's direct children are scanned, and the first SliderButton found is
        // returned.
        DetailImageView image = page.findViewById(R.id.sight_detail_image);
        for (int i = 0; i < image.getChildCount(); i++) {
            if (image.getChildAt(i) instanceof SliderButton) {
                return (SliderButton) image.getChildAt(i);
            }
        }
        // Ends the calling test as a failure rather than returning null for the caller to trip
        // over later.
        throw new AssertionError("no divider");
    }

    /**
     * Tour 101's first sight, drawn once both of its pictures are in: the divider is placed only
     * when the overlay arrives, which loads apart from the base.
     */
    private static SightDetailActivity openComparison(FutureHistoryApplication app) {
        SightDetailActivity detail = open(SightDetailActivity.createTourIntent(app, Host.selectTour(app, 101), 0));
        View page = currentPage(detail);
        // Host.waitUntil polls the condition, so the base picture's background load has time to
        // finish before the divider check starts.
        Host.waitUntil(() -> page.findViewById(R.id.sight_detail_progress).getVisibility() == View.GONE);
        Host.waitUntil(() -> {
            frames(detail, 16);
            // right = left + width, so this holds only once the divider's left edge has moved past
            // 0. Each poll draws one frame first, so layout is redone between checks.
            return slider(page).getRight() > slider(page).getWidth();
        });
        // Extra drawn frames let any settling movement of the divider finish before tests measure
        // its position.
        frames(detail, 100);
        return detail;
    }

    /** The page of the current sight: the pager resumes only the current page's fragment. */
    private static View currentPage(SightDetailActivity detail) {
        // Several page fragments can exist at once, and only the resumed one is the visible sight.
        for (Fragment fragment : detail.getSupportFragmentManager().getFragments()) {
            if (fragment.isResumed()) {
                return fragment.getView();
            }
        }
        // Returned when no fragment is resumed, and callers then fail on findViewById with a
        // NullPointerException.
        return null;
    }

    @Test
    public void openingTourSightShowsTitleCounterAndImage() {
        SightDetailActivity detail = open(SightDetailActivity.createTourIntent(app, Host.selectTour(app, 101), 0));
        // Tour 101 is a German tour: its sights speak German.
        assertEquals("Freiburger Münster (1890)", detail.getTitle().toString());
        // Position 0 shows as "1"; the counter is 1-based over the tour's five sights.
        assertEquals("1 / 5", text(detail, R.id.sight_counter));
        View page = currentPage(detail);
        // The progress view goes away whether the load succeeds or fails, so the next line checks
        // that the error view stayed hidden.
        Host.waitUntil(() -> page.findViewById(R.id.sight_detail_progress).getVisibility() == View.GONE);
        assertEquals(View.GONE, page.findViewById(R.id.sight_detail_error).getVisibility());
    }

    @Test
    public void tourStepsBySwipeAndButtonsAndBackReturnsCurrentSight() {
        SightDetailActivity detail = open(SightDetailActivity.createTourIntent(app, Host.selectTour(app, 101), 0));
        SightDetailViewPager pager = detail.findViewById(R.id.pager);
        // On the first sight there is nothing to go back to, so the previous button is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.sight_previous).getVisibility());

        swipeLeft(pager);
        assertEquals("2 / 5", text(detail, R.id.sight_counter));
        // getAudioSource follows the current page, so its id identifies the sight now shown.
        assertEquals(1002, detail.getAudioSource().getId());

        detail.findViewById(R.id.sight_next).performClick();
        assertEquals("3 / 5", text(detail, R.id.sight_counter));
        // Sight ids come from the tour's data and need not run in step with positions (1002 then
        // 1005).
        assertEquals(1005, detail.getAudioSource().getId());
        detail.findViewById(R.id.sight_previous).performClick();
        assertEquals(1002, detail.getAudioSource().getId());
        // startsWith rather than equals, so the window title may carry more text after the sight's
        // German title.
        assertTrue(detail.getTitle().toString().startsWith(detail.getAudioSource().getTitle("de")));

        // Back is pressed after next then previous, so the result must name sight 1002 and not the
        // starting one.
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
        ShadowActivity shadow = shadowOf(detail);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The sight comes back as a Serializable extra under "currentSight", for the screen that
        // started this one.
        assertEquals(1002, ((Sight) shadow.getResultIntent().getSerializableExtra("currentSight")).getId());
    }

    /** A finger dragged from right to left across most of the pager. */
    private static void swipeLeft(View pager) {
        // Every event shares one down time, so the pager treats them as a single gesture.
        long down = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        float from = pager.getWidth() * 0.9f;
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten moves of 8 % each carry the finger from 90 % to 10 % of the width. On a 1000 px
            // pager: 900, 820, …, 100.
            float x = from - step * pager.getWidth() * 0.08f;
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The finger lifts 80 % of the width away after 120 ms, far and fast enough for the pager
        // to fling to the next page.
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, from - pager.getWidth() * 0.8f, y, 0));
        // Lets the page change and its listeners (counter, audio source) run before the test reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void plainSightListShowsItsStartSightWithoutPaging() {
        Tour tour = Host.selectTour(app, 101);
        // createIntent takes a bare sight list without a tour, starting at index 2.
        SightDetailActivity detail = open(SightDetailActivity.createIntent(app, tour.getSights(), 2));
        SightDetailViewPager pager = detail.findViewById(R.id.pager);
        assertEquals(1005, detail.getAudioSource().getId());
        assertEquals(View.GONE, detail.findViewById(R.id.sight_counter).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.sight_previous).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.sight_next).getVisibility());
        // The same swipe that pages a tour leaves a plain list on its start sight.
        swipeLeft(pager);
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void sightFallsBackToEnglishWhereItsTitleInTheAppLanguageIsMissing() {
        // Sight 1001 lists French among its localizations, but has no French title yet.
        Tour tour = Host.selectTour(app, 101);
        // Clearing the tour and switching the app language to French makes the screen look up
        // French text for the sight.
        app.getSightsManager().setTour(null);
        app.getSettings().setLanguage("fr");
        SightDetailActivity detail = open(SightDetailActivity.createIntent(app, tour.getSights(), 0));
        // The expected title is the English one.
        assertEquals("Freiburg Minster (1890)", detail.getTitle().toString());
    }

    @Test
    public void imageComparisonShowsYearsAndDividerFollowsDrag() {
        SightDetailActivity detail = openComparison(app);
        View page = currentPage(detail);
        DetailImageView image = page.findViewById(R.id.sight_detail_image);
        SliderButton slider = slider(page);
        // The left label carries the old picture's year and the right label the new one's.
        assertEquals("1890", text(slider, R.id.slider_button_label_left));
        assertEquals("2019", text(slider, R.id.slider_button_label_right));
        int centre = (slider.getLeft() + slider.getRight()) / 2;
        // Before any drag, the divider's centre lies within 1 px of the middle of the image.
        assertEquals(image.getWidth() / 2, centre, 1);

        long down = SystemClock.uptimeMillis();
        // Down at (5, 5) in the slider's own coordinates, so the press lands on the button itself.
        slider.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The image spans the screen from its left edge: the finger's screen x is the divider's x.
        slider.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, image.getWidth() / 4f, 5, 0));
        // Runs the work the drag posted, such as collapsing the menu, before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Dragging collapses the chrome; the divider sits under the finger.
        assertFalse(((SightDetailBottomMenuView) detail.findViewById(R.id.sight_detail_bottom_menu)).isMenuShown());
        // The divider's centre follows the finger to a quarter of the image width, within 1 px.
        assertEquals(image.getWidth() / 4, (slider.getLeft() + slider.getRight()) / 2, 1);
        slider.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Releasing the divider brings the chrome back when it was shown before the drag.
        assertTrue(((SightDetailBottomMenuView) detail.findViewById(R.id.sight_detail_bottom_menu)).isMenuShown());
    }

    @Test
    public void swipeStartedOnTheDividerLetsItGoWhenThePagerTakesIt() {
        SightDetailActivity detail = openComparison(app);
        View page = currentPage(detail);
        SliderButton slider = slider(page);
        View pager = detail.findViewById(R.id.pager);
        int[] at = new int[2];
        int[] origin = new int[2];
        // Both locations are in window coordinates; subtracting the pager's origin turns the
        // slider's centre into pager coordinates. Slider at (450, 700) in a pager at (0, 100)
        // gives y = 600 plus half the slider height.
        slider.getLocationInWindow(at);
        pager.getLocationInWindow(origin);
        float x = at[0] - origin[0] + slider.getWidth() / 2f;
        float y = at[1] - origin[1] + slider.getHeight() / 2f;
        // A quick swipe from the divider: the pager takes the gesture over, the divider gets a cancel.
        long down = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A quarter of the pager width within 20 ms is a horizontal move large enough for the
        // pager to intercept it.
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, x - pager.getWidth() / 4f, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Once the pager intercepts, the divider no longer shows as pressed.
        assertFalse(slider.isPressed());
        // The drag never reached the divider, so the chrome was not collapsed.
        assertTrue(((SightDetailBottomMenuView) detail.findViewById(R.id.sight_detail_bottom_menu)).isMenuShown());
    }

    /**
     * The qualifiers fix the screen at 300 × 400 dp. Native graphics mode makes draw() produce
     * real pixels that the test can read back.
     */
    @Test
    @Config(qualifiers = "w300dp-h400dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void comparisonImagesFillAViewOfTheirShape() {
        // Sight 1001's pictures are 120 x 160, the screen (and so the image view) 300 x 400.
        SightDetailActivity detail = openComparison(app);
        View page = currentPage(detail);
        DetailImageView image = page.findViewById(R.id.sight_detail_image);
        // The image view takes the whole screen, which these checks depend on.
        assertEquals("300x400", image.getWidth() + "x" + image.getHeight());
        Bitmap shot = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        image.draw(new Canvas(shot));
        // Both shapes are 3:4 (120 × 160 scaled by 2.5 gives 300 × 400), so a filled view is
        // opaque right into its bottom-right corner, 2 px in.
        assertEquals(255, Color.alpha(shot.getPixel(image.getWidth() - 2, image.getHeight() - 2)));
    }

    @Test
    public void audioButtonPlaysPausesSeeksAndClosesInThePlayerBar() {
        SightDetailActivity detail = open(SightDetailActivity.createTourIntent(app, Host.selectTour(app, 101), 0));
        Sight sight = detail.getAudioSource();
        // The stand-in server's track, as the platform player would know it once fetched.
        Host.registerMedia(sight.getAudioUri(app.getSightsManager().languageFor(sight), app).toString(), 60_000, 100);

        detail.findViewById(R.id.bottom_menu_audio).performClick();
        // 200 ms of looper time for the service to connect and the player to prepare and start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(detail.isAudioActive());
        SightDetailBottomMenuView bottomMenu = detail.findViewById(R.id.sight_detail_bottom_menu);
        assertFalse(bottomMenu.isMenuShown());
        ViewGroup bar = detail.findViewById(R.id.audio_player_container);
        // The container holds exactly one child, the controls, while the bar is open.
        assertEquals(1, bar.getChildCount());
        TextView playPause = bar.findViewById(R.id.audio_controls_pause);
        assertEquals(detail.getString(R.string.material_icon_pause), playPause.getText().toString());
        // A 60 000 ms track shows "01" as its total minutes.
        assertEquals("01", text(bar.findViewById(R.id.audio_controls_time_total), R.id.time_display_minutes));

        playPause.performClick();
        // The same control pauses and resumes, and its icon text flips between pause and play.
        assertFalse(detail.isAudioActive());
        assertEquals(detail.getString(R.string.material_icon_play_arrow), playPause.getText().toString());
        playPause.performClick();
        assertTrue(detail.isAudioActive());

        // The finger on the middle of the seek bar: half of the minute.
        SeekBar seekBar = bar.findViewById(R.id.audio_controls_seekbar);
        long down = SystemClock.uptimeMillis();
        // Halfway along the bar of a 60 s track is about 30 s.
        float middle = seekBar.getWidth() / 2f;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, middle, 1, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_UP, middle, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View run = bar.findViewById(R.id.audio_controls_time_run);
        int seconds = Integer.parseInt(text(run, R.id.time_display_seconds));
        // A ±2 s window rather than exactly 30, since the touch is mapped through the bar's
        // geometry.
        assertTrue("at " + seconds, seconds >= 28 && seconds <= 32);

        // Left alone, the bar gives way to the menu, whose audio button shows the playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(0, bar.getChildCount());
        assertTrue(bottomMenu.isMenuShown());
        // The activated state on the menu's audio button shows that playback is still running
        // after the bar closed.
        assertTrue(detail.findViewById(R.id.bottom_menu_audio).isActivated());
        detail.findViewById(R.id.bottom_menu_audio).performClick();
        // Tapping the audio button during playback reopens the bar and does not stop the audio.
        assertEquals(1, bar.getChildCount());
        assertTrue(detail.isAudioActive());

        bar.findViewById(R.id.audio_controls_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Close both stops playback and removes the bar, so nothing is left playing in the
        // background.
        assertFalse(detail.isAudioActive());
        assertEquals(0, bar.getChildCount());
        assertFalse(detail.findViewById(R.id.bottom_menu_audio).isActivated());
    }

    @Test
    public void audioButtonTappedBeforeTheServiceConnectsPlays() {
        // Tour 102 speaks English; its last sight has no English audio, so the screen binds no service.
        SightDetailActivity detail = open(SightDetailActivity.createTourIntent(app, Host.selectTour(app, 102), 3));
        // The test steps back from the last sight to one that has English audio, so playback has
        // something to play.
        detail.findViewById(R.id.sight_previous).performClick();
        Sight sight = detail.getAudioSource();
        Host.registerMedia(sight.getAudioUri(app.getSightsManager().languageFor(sight), app).toString(), 60_000, 100);
        // The tap comes before the binding's connection, which the main looper delivers.
        detail.findViewById(R.id.bottom_menu_audio).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(detail.isAudioActive());
        assertEquals(1, ((ViewGroup) detail.findViewById(R.id.audio_player_container)).getChildCount());
    }

    @Test
    public void downloadedAudioPlaysFromItsFile() throws Exception {
        SightDetailActivity detail = open(SightDetailActivity.createTourIntent(app, Host.selectTour(app, 101), 0));
        Sight sight = detail.getAudioSource();
        String language = app.getSightsManager().languageFor(sight);
        File file = new File(TourFiles.tourFilePath(app, sight.getId(), TourFiles.audioFileName(language)));
        // mkdirs creates the sight's folder first, or Files.write fails on a missing parent.
        file.getParentFile().mkdirs();
        // Three bytes are enough: the player plays what is registered, so the file's content is
        // never read as audio.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // Only the downloaded file is playable: the server's track is unknown to the player.
        Host.registerMedia(Uri.fromFile(file).toString(), 60_000, 100);

        detail.findViewById(R.id.bottom_menu_audio).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(detail.isAudioActive());
    }

    private static void assertOpens(Intent intent, Class<?> screen, int sightId) {
        // Fails here on a null intent, so the lines below do not hit a NullPointerException first.
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Each sub-screen receives the sight as a Serializable extra under "sight".
        assertEquals(sightId, ((Sight) intent.getSerializableExtra("sight")).getId());
    }

    @Test
    public void eyeMenuOpensArZoomAndVideoAndArPickMovesPager() {
        SightDetailActivity detail = open(SightDetailActivity.createTourIntent(app, Host.selectTour(app, 101), 0));
        ShadowActivity shadow = shadowOf(detail);
        EyeMenuView eyeMenu = detail.findViewById(R.id.eye_menu);
        detail.findViewById(R.id.eye_menu_button).performClick();
        assertTrue(eyeMenu.isExpanded());
        // The video entry is shown for sight 1001.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.eye_menu_video).getVisibility());

        detail.findViewById(R.id.eye_menu_ar).performClick();
        // Picking an entry collapses the eye menu, so the button is clicked again before each
        // following entry.
        assertFalse(eyeMenu.isExpanded());
        ShadowActivity.IntentForResult ar = shadow.getNextStartedActivityForResult();
        assertOpens(ar.intent, AugmentedRealityActivity.class, 1001);
        // AR is started for a result with request code 1, which receiveResult below has to match.
        assertEquals(1, ar.requestCode);
        detail.findViewById(R.id.eye_menu_button).performClick();
        detail.findViewById(R.id.eye_menu_zoom).performClick();
        assertOpens(shadow.getNextStartedActivity(), SightZoomActivity.class, 1001);
        detail.findViewById(R.id.eye_menu_button).performClick();
        detail.findViewById(R.id.eye_menu_video).performClick();
        assertOpens(shadow.getNextStartedActivity(), VideoPlayerActivity.class, 1001);

        // A sight picked in AR becomes the current page.
        Sight picked = Host.selectTour(app, 101).getSights().get(3);
        // Replaying AR's result with the picked sight (index 3) makes it the current page, shown
        // as "4 / 5".
        shadow.receiveResult(ar.intent, Activity.RESULT_OK, new Intent().putExtra("sight", picked));
        assertEquals(picked.getId(), detail.getAudioSource().getId());
        assertEquals("4 / 5", text(detail, R.id.sight_counter));
    }

    @Test
    public void bottomMenuOpensVideoMapZoomTextAndTheDrawer() {
        // Position 1 is sight 1002, so each intent below must carry 1002, not the tour's first
        // sight.
        SightDetailActivity detail = open(SightDetailActivity.createTourIntent(app, Host.selectTour(app, 101), 1));
        ShadowActivity shadow = shadowOf(detail);
        detail.findViewById(R.id.bottom_menu_video).performClick();
        assertOpens(shadow.getNextStartedActivity(), VideoPlayerActivity.class, 1002);
        detail.findViewById(R.id.bottom_menu_map).performClick();
        Intent map = shadow.getNextStartedActivity();
        assertOpens(map, SightMapActivity.class, 1002);
        // The map also receives the selected tour, here 101.
        assertEquals(101, ((Tour) map.getSerializableExtra("selectedTour")).getId());
        // The map is started with FLAG_ACTIVITY_NO_HISTORY.
        assertTrue((map.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        detail.findViewById(R.id.bottom_menu_zoom).performClick();
        assertOpens(shadow.getNextStartedActivity(), SightZoomActivity.class, 1002);
        detail.findViewById(R.id.bottom_menu_text).performClick();
        assertOpens(shadow.getNextStartedActivity(), SightTextActivity.class, 1002);

        DrawerLayout drawerLayout = detail.findViewById(R.id.drawer_layout);
        detail.findViewById(R.id.bottom_menu_more).performClick();
        // A full second of drawn frames lets the drawer's opening animation finish before
        // isDrawerOpen is checked.
        frames(detail, 1000);
        assertTrue(drawerLayout.isDrawerOpen(detail.findViewById(R.id.sight_detail_drawer)));
    }

    @Test
    public void drawerOpensInfoDirectionsAndShare() {
        SightDetailActivity detail = open(SightDetailActivity.createTourIntent(app, Host.selectTour(app, 101), 0));
        ShadowActivity shadow = shadowOf(detail);
        detail.findViewById(R.id.sight_detail_menu_info).performClick();
        assertOpens(shadow.getNextStartedActivity(), SightInfoActivity.class, 1001);
        detail.findViewById(R.id.sight_detail_menu_directions).performClick();
        ShadowActivity.IntentForResult directions = shadow.getNextStartedActivityForResult();
        assertOpens(directions.intent, NavigationActivity.class, 1001);
        // Directions are started for a result with request code 2, apart from AR's 1.
        assertEquals(2, directions.requestCode);
        detail.findViewById(R.id.sight_detail_menu_share).performClick();
        Intent share = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text ends with the sight's node path, built from its id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/node/1001"));
    }

    @Test
    public void backClosesDrawerThenEyeMenuBeforeLeaving() {
        SightDetailActivity detail = open(SightDetailActivity.createTourIntent(app, Host.selectTour(app, 101), 0));
        DrawerLayout drawerLayout = detail.findViewById(R.id.drawer_layout);
        View drawer = detail.findViewById(R.id.sight_detail_drawer);
        detail.findViewById(R.id.bottom_menu_more).performClick();
        detail.findViewById(R.id.eye_menu_button).performClick();
        // Both the drawer and the eye menu are open before the first back press.
        frames(detail, 1000);

        detail.onBackPressed();
        frames(detail, 1000);
        // The first back only closes the drawer and leaves the eye menu open.
        assertFalse(drawerLayout.isDrawerOpen(drawer));
        assertTrue(((EyeMenuView) detail.findViewById(R.id.eye_menu)).isExpanded());
        detail.onBackPressed();
        assertFalse(((EyeMenuView) detail.findViewById(R.id.eye_menu)).isExpanded());
        // The second back only collapses the eye menu; only the third leaves the screen.
        assertFalse(detail.isFinishing());
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void pageTapCollapsesChromeUntilTappedAgainEvenAcrossADrag() {
        SightDetailActivity detail = open(SightDetailActivity.createTourIntent(app, Host.selectTour(app, 101), 0));
        SightDetailBottomMenuView bottomMenu = detail.findViewById(R.id.sight_detail_bottom_menu);
        // A tap on the page collapses the chrome.
        currentPage(detail).performClick();
        assertFalse(bottomMenu.isMenuShown());
        // Letting go of the divider while collapsed keeps the chrome away.
        SliderButton slider = slider(currentPage(detail));
        long down = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Press and release without movement, so only the release while collapsed is being tested.
        slider.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bottomMenu.isMenuShown());
        currentPage(detail).performClick();
        // Only another tap on the page brings the chrome back.
        assertTrue(bottomMenu.isMenuShown());
    }

    @Test
    public void startNavigationOpensDirectionsAndCancelLeavesWhenBackLeadsToMap() {
        Intent intent = SightDetailActivity.createTourIntent(app, Host.selectTour(app, 101), 0)
                .putExtra("startNavigation", true).putExtra("backPressLeadsToMainActivity", true);
        SightDetailActivity detail = open(intent);
        ShadowActivity.IntentForResult navigation = shadowOf(detail).getNextStartedActivityForResult();
        assertOpens(navigation.intent, NavigationActivity.class, 1001);
        // The screen removes the extra from its intent once it has acted on it.
        assertFalse(detail.getIntent().hasExtra("startNavigation"));
        shadowOf(detail).receiveResult(navigation.intent, Activity.RESULT_CANCELED, null);
        // With backPressLeadsToMainActivity set, a cancelled navigation ends the detail screen as
        // well.
        assertTrue(detail.isFinishing());
    }

    @Test
    public void videoInfoIsOfferedOnceAndItsStartOpensTheVideo() {
        SightDetailActivity detail = open(SightDetailActivity.createTourIntent(app, Host.selectTour(app, 101), 0));
        // Opening sight 1001 shows an info dialog offering its video.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the video for that sight.
        assertOpens(shadowOf(detail).getNextStartedActivity(), VideoPlayerActivity.class, 1001);

        open(SightDetailActivity.createTourIntent(app, Host.selectTour(app, 101), 0));
        // Opening the same sight again creates no new dialog: the latest one is still the first.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
