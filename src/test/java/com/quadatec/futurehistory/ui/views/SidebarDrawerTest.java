/*
 * Drives the main screen's side drawer under Robolectric. startMain lets the start screen load the
 * tours and builds the map screen from the intent that screen launches. openDrawer clicks the menu
 * button and draws frames until the drawer is open. tap empties the queue of started activities,
 * clicks one entry and returns the intent that click started. Tests mostly read these intents;
 * Host.launch builds the settings or web screen from one where its content matters.
 */
package com.quadatec.futurehistory.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;

import com.quadatec.futurehistory.FutureHistoryApplication;
import com.quadatec.futurehistory.Host;
import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.barcodereader.BarcodeCaptureActivity;
import com.quadatec.futurehistory.ui.activities.IntroductionTutorialActivity;
import com.quadatec.futurehistory.ui.activities.MainActivityMapView;
import com.quadatec.futurehistory.ui.activities.SettingsActivity;
import com.quadatec.futurehistory.ui.activities.StartActivity;
import com.quadatec.futurehistory.ui.activities.TourListActivity;
import com.quadatec.futurehistory.ui.activities.WebviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


/**
 * The main screen's side drawer: its entries and what each opens, and the language switch.
 */
@RunWith(RobolectricTestRunner.class)
public class SidebarDrawerTest {

    private FutureHistoryApplication app;

    @Before
    public void startBackend() {
        app = Host.startBackend();
        app.getSettings().setHasFinishedMainTutorial(true);
        // Turned on so that the scanner entry shows; scannerHiddenWithoutCamera turns it off again
        // before it builds the screen.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    }

    @After
    public void stopBackend() {
        Host.stopBackend();
    }

    /** Loads the tours through the startup screen and builds the main screen it opens. */
    private ActivityController<MainActivityMapView> startMain() throws Exception {
        // setup takes the start screen through create, start and resume; Host.awaitStartedActivity
        // then waits up to 15 s for the activity it starts.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent main = Host.awaitStartedActivity(start, 15_000);
        assertEquals(MainActivityMapView.class.getName(), main.getComponent().getClassName());
        // The map screen is built from that very intent, so it gets whatever extras the start
        // screen put in.
        return Robolectric.buildActivity(MainActivityMapView.class, main).setup();
    }

    private static SidebarDrawerLayout openDrawer(MainActivityMapView main) {
        main.findViewById(R.id.toolbar_button_menu).performClick();
        drawFrames(main);
        SidebarDrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        return drawer;
    }

    /** The drawer slides while the screen is drawn: a second of frames, as the display would draw them. */
    private static void drawFrames(MainActivityMapView main) {
        // A 1x1 bitmap is enough: the drawing only has to happen, and its pixels are never read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            // Each step advances the paused clock by one 16 ms frame and runs what falls due; 60
            // steps cover 960 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // DrawerLayout settles its drawer while it is drawn, so advancing the clock alone
            // would leave it part way.
            main.getWindow().getDecorView().draw(canvas);
        }
    }

    /** Clicks the entry and returns what it started (skipping what the main screen started before). */
    private static Intent tap(MainActivityMapView main, int entry) {
        // getNextStartedActivity removes the intent it returns, so this empty loop pops until the
        // queue is empty, and the later call sees only what the click started.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // drain
        }
        main.findViewById(entry).performClick();
        drawFrames(main);
        // Null when the click started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void eachEntryOpensWhatItNames() throws Exception {
        MainActivityMapView main = startMain().get();
        SidebarDrawerLayout drawer = openDrawer(main);
        for (int id : new int[] {R.id.nav_intro_tutorial, R.id.nav_settings, R.id.nav_qr_code_scanner,
                R.id.nav_language, R.id.nav_feedback, R.id.nav_share, R.id.nav_rate, R.id.nav_about}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        assertEquals("Version 1.0", ((TextView) main.findViewById(R.id.version_name)).getText().toString());

        assertEquals(IntroductionTutorialActivity.class.getName(), tap(main, R.id.nav_intro_tutorial).getComponent().getClassName());
        // Tapping an entry closes the drawer; the later taps still reach their entries because
        // performClick works whether the drawer is open or not.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(SettingsActivity.class.getName(), tap(main, R.id.nav_settings).getComponent().getClassName());
        assertEquals(BarcodeCaptureActivity.class.getName(), tap(main, R.id.nav_qr_code_scanner).getComponent().getClassName());

        Intent feedback = tap(main, R.id.nav_feedback);
        assertEquals(Intent.ACTION_CHOOSER, feedback.getAction());
        // The mail intent rides inside the chooser as EXTRA_INTENT, so its fields are read from
        // there.
        Intent mail = feedback.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("info@app-site.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertNull(mail.getStringArrayExtra(Intent.EXTRA_CC));

        // Share is also wrapped in a chooser; its text must hold a store link built from this
        // app's package name.
        Intent share = ((Intent) tap(main, R.id.nav_share).getParcelableExtra(Intent.EXTRA_INTENT));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + main.getPackageName()));

        Intent rate = tap(main, R.id.nav_rate);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rate opens the store page directly, by package name, without a chooser.
        assertEquals("market://details?id=" + main.getPackageName(), rate.getDataString());

        Intent about = tap(main, R.id.nav_about);
        // About reaches its page only through the title and url extras, the same two the web
        // screen is given for the legal pages.
        assertEquals("About Future History", about.getStringExtra("title"));
        assertEquals("https://www.app-site.example/en/team", about.getStringExtra("url"));

        // The legal pages sit in a submenu; the main flavor opens them on its web site.
        main.findViewById(R.id.nav_submenu).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.nav_submenu_content).getVisibility());
        assertEquals("https://www.app-site.example/en/imprint", tap(main, R.id.nav_imprint).getStringExtra("url"));
        assertEquals("https://www.app-site.example/en/privacy", tap(main, R.id.nav_privacy).getStringExtra("url"));
        Intent terms = tap(main, R.id.nav_terms);
        assertEquals(WebviewActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals("Terms of service", terms.getStringExtra("title"));
        assertEquals("https://www.app-site.example/en/terms", terms.getStringExtra("url"));
        main.findViewById(R.id.nav_submenu).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.nav_submenu_content).getVisibility());
    }

    @Test
    public void myDownloadsOpensTheDownloadsScreen() throws Exception {
        // The backend's tours are not the app's local ones (two per language): downloads are offered.
        MainActivityMapView main = startMain().get();
        openDrawer(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.nav_my_downloads).getVisibility());
        Intent downloads = tap(main, R.id.nav_my_downloads);
        assertEquals(TourListActivity.class.getName(), downloads.getComponent().getClassName());
        // The downloads screen is TourListActivity itself, told by this flag to list only
        // downloaded tours.
        assertTrue(downloads.getBooleanExtra("showDownloadedToursOnly", false));
    }

    @Test
    public void scannerHiddenWithoutCamera() throws Exception {
        // Switched off before startMain, overriding setup, so the screen is built without a
        // camera.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        MainActivityMapView main = startMain().get();
        assertEquals(View.GONE, main.findViewById(R.id.nav_qr_code_scanner).getVisibility());
        assertFalse(main.findViewById(R.id.nav_qr_code_scanner).hasOnClickListeners());
    }

    @Test
    public void languageChoiceRecreatesScreenInThatLanguage() throws Exception {
        ActivityController<MainActivityMapView> controller = startMain();
        MainActivityMapView main = controller.get();
        openDrawer(main);
        // English is the language in use at the start, so its choice is marked selected.
        assertTrue(main.findViewById(R.id.nav_language_en).isSelected());
        main.findViewById(R.id.nav_language).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.nav_language_content).getVisibility());
        // The language in use is no change: the screen stays.
        main.findViewById(R.id.nav_language_en).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reference equality: the controller still holds the same activity, so choosing the
        // current language did not recreate it.
        assertTrue(controller.get() == main);
        openDrawer(main);

        main.findViewById(R.id.nav_language_de).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing German stores the language in the settings at once.
        assertEquals("de", app.getSettings().getLanguage());
        MainActivityMapView recreated = controller.get();
        // The controller now returns a new instance: the screen was recreated, and its labels come
        // from the German resources.
        assertTrue(recreated != main);
        assertEquals("Einstellungen", ((TextView) recreated.findViewById(R.id.nav_settings)).getText().toString());
        assertTrue(recreated.findViewById(R.id.nav_language_de).isSelected());
        assertFalse(recreated.findViewById(R.id.nav_language_en).isSelected());
    }

    @Test
    public void settingsSwitchPersists() throws Exception {
        MainActivityMapView main = startMain().get();
        openDrawer(main);
        SettingsActivity settings = Host.launch(tap(main, R.id.nav_settings));
        SwitchCompat push = settings.findViewById(R.id.settings_switch_firebase);
        // Push messages are on by default, and one click turns them off and writes the setting
        // straight away.
        assertTrue(push.isChecked());
        push.performClick();
        assertFalse(app.getSettings().isFirebaseEnabled());

        // A fresh settings screen, opened without the drawer, reads the stored value back.
        SettingsActivity again = Host.launch(new Intent(app, SettingsActivity.class));
        assertFalse(((SwitchCompat) again.findViewById(R.id.settings_switch_firebase)).isChecked());
    }

    @Test
    public void legalPagesOpenInWebView() throws Exception {
        MainActivityMapView main = startMain().get();
        openDrawer(main);
        main.findViewById(R.id.nav_submenu).performClick();
        WebviewActivity page = Host.launch(tap(main, R.id.nav_privacy));
        assertEquals("Privacy policy", page.getTitle().toString());
        WebView web = page.findViewById(R.id.webview);
        // The shadow records the last address given to loadUrl, so this proves the hosted page was
        // requested.
        assertEquals("https://www.app-site.example/en/privacy", shadowOf(web).getLastLoadedUrl());

        // The flavors without a site show the bundled page; its mail links become a mail to send.
        WebviewActivity bundled = Host.launch(WebviewActivity.createHtmlIntent(app,
                main.getString(R.string.main_drawer_menu_imprint), main.getString(R.string.imprint_html)));
        // createHtmlIntent gives the web screen a title and the bundled HTML, which it loads as
        // data with a base URL instead of from an address.
        WebView bundledWeb = bundled.findViewById(R.id.webview);
        assertTrue(shadowOf(bundledWeb).getLastLoadDataWithBaseURL().data.contains("<h1>Imprint</h1>"));
        // Calling the WebViewClient directly acts as a tap on a mailto link; the page itself is
        // never rendered.
        shadowOf(bundledWeb).getWebViewClient().shouldOverrideUrlLoading(bundledWeb, "mailto:info@app-site.example?subject=Hello");
        Intent mail = shadowOf(bundled).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("info@app-site.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The address and the subject query parameter are split out of the mailto link into the
        // send intent.
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
