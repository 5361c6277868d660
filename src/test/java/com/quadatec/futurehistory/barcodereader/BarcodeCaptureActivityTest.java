/*
 * Tests the QR scanner screen under Robolectric with a shadowed camera. DeviceCamera records the
 * Camera the activity opens, frame renders text into a synthetic NV21 preview frame with ZXing,
 * and feed pushes that frame through the preview callback until the scanner starts another
 * activity. The first test walks a blank frame, foreign texts and an app link, then follows the
 * resulting intent through the deep-link router. The second covers a denied camera permission.
 * grantCamera runs before each test, so a back camera exists and the permission is held when the
 * activity is set up.
 */
package com.quadatec.futurehistory.barcodereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.quadatec.futurehistory.Host;
import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.ui.activities.DynamicLinkActivity;
import com.quadatec.futurehistory.ui.activities.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The QR scanner reads a tour link from the camera's preview frames and opens it through the
 * deep-link screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BarcodeCaptureActivityTest.DeviceCamera.class)
public class BarcodeCaptureActivityTest {

    /** The device's back camera; keeps the camera the app opened so a run can feed its frames. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * Static so feed and the tests can reach the camera without going through the activity;
         * every open overwrites it, so it holds the latest camera opened.
         */
        static Camera opened;

        @Implementation
        protected static Camera open(int cameraId) {
            // Delegates to the stock shadow and only records what it returns.
            opened = ShadowCamera.open(cameraId);
            return opened;
        }
    }

    @Before
    public void grantCamera() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before buildActivity, so the scanner finds the permission already held during
        // setup.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // Without this registration there is no camera info for the scanner to find when it
        // enumerates cameras.
        ShadowCamera.addCameraInfo(0, info);
    }

    /** An NV21 preview frame: the QR code of text, black on white, centred in the luminance plane. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // NV21 is width*height luminance bytes followed by half as many interleaved chroma bytes;
        // for 640x480 that is 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // Luminance 255 is white, the page the code is drawn on.
        Arrays.fill(nv21, (byte) 255);
        // Chroma 128 is neutral, so the frame has no colour.
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        if (text != null) {
            // Three quarters of the shorter edge leaves a white margin around the code; 640x480
            // gives a side of 360.
            int side = Math.min(width, height) * 3 / 4;
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            // Centring for 640x480 with side 360: left = 140, top = 60.
            int left = (width - side) / 2;
            int top = (height - side) / 2;
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    if (code.get(x, y)) {
                        // Only luminance bytes are darkened, at row-major index (row * width +
                        // column).
                        nv21[(top + y) * width + left + x] = 0;
                    }
                }
            }
        }
        return nv21;
    }

    /** Feeds the frame as the camera streams it, until the scanner starts something or time runs out. */
    private static Intent feed(BarcodeCaptureActivity scanner, byte[] frame, long timeoutMs) throws Exception {
        // The deadline is wall-clock time, because each round's wait for a started activity takes
        // real time.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // The same frame is re-sent every round, as a live camera keeps streaming, so a frame
            // the decoder skipped is followed by another.
            shadowOf(DeviceCamera.opened).invokePreviewCallback(frame);
            Intent next = Host.awaitStartedActivity(scanner, 50);
            if (next != null) {
                return next;
            }
        }
        // Null means the scanner started nothing before the deadline.
        return null;
    }

    @Test
    public void decodedTourLinkOpensThroughDeepLinkRouter() throws Exception {
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class,
                BarcodeCaptureActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        // Runs the work posted during setup, so DeviceCamera.opened is set and configured before
        // its parameters are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Frames are built at the camera's preview size, so their byte count matches what the
        // preview callback expects.
        Camera.Size size = DeviceCamera.opened.getParameters().getPreviewSize();

        // Frames without a code are passed over and the scanner keeps looking.
        assertNull(feed(scanner, frame(null, size.width, size.height), 300));
        assertTrue(!scanner.isFinishing());

        // Plain text and other sites' links are not the app's: the scanner says so and stays open.
        for (String text : new String[] {"Stadtführung Freiburg, Treffpunkt Münster 10 Uhr", "https://www.example.org/tour?tour_id=101"}) {
            // A second second per text gives a wrong decode time to start something, which the
            // null check would catch.
            assertNull(feed(scanner, frame(text, size.width, size.height), 1_000));
            assertEquals(scanner.getString(R.string.barcode_capture_not_an_app_link), ShadowToast.getTextOfLatestToast());
            assertFalse(scanner.isFinishing());
            // Clears the toast so the next text's check cannot pass on this one's message.
            ShadowToast.reset();
        }

        String link = "https://www.app-site.example/tour?tour_id=101";
        // The longer timeout is for a frame that must succeed; a null result fails on the next
        // line.
        Intent view = feed(scanner, frame(link, size.width, size.height), 5_000);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(link, view.getDataString());
        assertEquals(DynamicLinkActivity.class.getName(), view.getComponent().getClassName());
        // Handing the link off also finishes the scanner.
        assertTrue(scanner.isFinishing());

        // The router turns the link's tour_id query value into the int extra tourId on
        // StartActivity.
        DynamicLinkActivity router = Host.launch(view);
        Intent start = shadowOf(router).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(101, start.getIntExtra("tourId", -1));
    }

    @Test
    public void deniedCameraPermissionClosesScanner() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup().get();
        // The result is delivered directly, as the platform would after the user declines the
        // prompt.
        scanner.onRequestPermissionsResult(42, new String[] {Manifest.permission.CAMERA},
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        assertTrue(scanner.isFinishing());
    }
}
