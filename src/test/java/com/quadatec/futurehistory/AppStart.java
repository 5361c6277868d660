/*
 * Drives the app through its screens under Robolectric in one JUnit method. start brings up the
 * backend on a free port and registers services through Host. Each run then builds
 * SplashScreenActivity and loops: it answers permission requests, saves the screen and launches
 * the next explicit or resolved intent. The backend is stopped in finally even if a screen throws.
 */
package com.quadatec.futurehistory;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadatec.futurehistory.ui.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import stubs.backend.BackendServer;

/**
 * The start command (not a test; it asserts nothing): starts the app as Android would, the
 * Application and then the launcher activity, does the host's part (the backend stand-in on
 * 127.0.0.1, the billing service) and follows the activities the app starts, writing a PNG and the
 * visible texts of each screen to target/screens/. It starts the app twice, as a user would: the
 * first run after the install, then a later run (the app's saved settings kept).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FutureHistoryApplication.class)
public class AppStart {

    /**
     * Caps each run at 12 screens, so an app that keeps starting activities still finishes.
     */
    private static final int MAX_SCREENS = 12;

    @Test
    public void start() throws Exception {
        // Port 0 lets the server pick any free port. start returns the port it bound, and the
        // property passes it to the app.
        int port = BackendServer.start(0);
        System.setProperty("futurehistory.host", "http://127.0.0.1:" + port);
        Host.registerServices(RuntimeEnvironment.getApplication());
        File dir = new File("target/screens");
        dir.mkdirs();
        try {
            for (int run = 1; run <= 2; run++) {
                // Each run builds the splash activity again in the same test, so nothing between
                // runs resets the app's stored data.
                Activity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
                for (int screen = 1; activity != null && screen <= MAX_SCREENS; screen++) {
                    // Each screen waits up to 10 s; a screen that starts nothing in that time ends
                    // the run.
                    Intent next = Host.awaitStartedActivity(activity, 10_000);
                    while (next != null && Host.allowPermissions(activity, next)) {
                        // The platform's permission dialog, answered as a user allowing it.
                        next = Host.awaitStartedActivity(activity, 10_000);
                    }
                    // The screen is written after the permission answers, so it shows the state
                    // after the grant.
                    write(dir, String.format("run%d-%02d", run, screen), activity);
                    if (next != null && next.getComponent() == null) {
                        // An implicit intent: followed only when one of the app's own activities answers it.
                        System.out.println("intent " + next);
                        next = Host.resolve(activity, next);
                    }
                    // A null next ends this run. That happens on a timeout, or when resolve finds
                    // none of the app's activities for an implicit intent.
                    activity = next == null ? null : Host.launch(next);
                }
            }
        } finally {
            BackendServer.stop();
        }
    }

    private static void write(File dir, String prefix, Activity activity) throws Exception {
        String name = prefix + "-" + activity.getClass().getSimpleName();
        View root = activity.getWindow().getDecorView();
        // Idling first lets pending layout and posted work finish before drawing.
        shadowOf(Looper.getMainLooper()).idle();
        // Each size is at least 1 because createBitmap rejects a zero size, as for a decor view
        // not yet laid out.
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter texts = new PrintWriter(new File(dir, name + ".txt"), "UTF-8")) {
            collectTexts(root, texts);
        }
        System.out.println("screen " + name);
    }

    private static void collectTexts(View view, PrintWriter texts) {
        // isShown is false if this view or any ancestor is hidden, so hidden subtrees are skipped
        // whole. Texts come out in depth-first view order.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
