/*
 * Runs a camera preview and passes each frame to a ZXing QR reader on a single background thread,
 * handing any decoded text back to the main thread. The camera opens in onResume once permission
 * exists and is released in onPause, so scanning runs only while the screen is in front. Two flags
 * steer the frame path: decoding drops frames while one is being read, and linkOpened stops
 * everything once a link is accepted. Text that does not resolve to one of the app's activities is
 * remembered, so its toast appears once rather than on every frame.
 */
package com.quadatec.futurehistory.barcodereader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.permission.CameraPermissions;
import com.quadatec.futurehistory.ui.activities.BaseActivity;
import com.quadatec.futurehistory.ui.activities.DynamicLinkActivity;
import com.quadatec.futurehistory.ui.views.camera.CameraPreview;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The drawer's QR scanner: shows the camera preview and decodes its frames as QR codes. The first
 * code that is one of the app's links is opened by the app's deep-link screen (DynamicLinkActivity),
 * and the scanner closes.
 */
public class BarcodeCaptureActivity extends BaseActivity implements Camera.PreviewCallback {
    private static final int CAMERA_ID = 0;
    private static final int REQUEST_CAMERA_PERMISSION = 42;

    private FrameLayout previewContainer;
    private Camera camera;
    private CameraPreview cameraPreview;

    /** One frame is decoded at a time, off the main thread; frames arriving meanwhile are skipped. */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    /**
     * Used only from the decoder thread, one frame at a time.
     */
    private final QRCodeReader reader = new QRCodeReader();
    /**
     * Written on the decoder thread and read in the preview callback, hence volatile.
     */
    private volatile boolean decoding;
    /**
     * Once true, onPreviewFrame drops frames and openLink returns at once, so at most one link is
     * opened.
     */
    private boolean linkOpened;
    /** The last code that is not one of the app's links: it is reported once, and scanning goes on. */
    private String rejectedText;

    public static Intent createIntent(Context context) {
        return new Intent(context, BarcodeCaptureActivity.class);
    }

    /**
     * The scanner needs a camera, front or back.
     */
    public static boolean isAvailable(@Nullable Context context) {
        return context != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_capture);
        previewContainer = findViewById(R.id.barcode_camera_preview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (CameraPermissions.hasCameraPermission(this)) {
            // onResume runs again after the permission dialog closes; startCamera returns early
            // when a camera is already open, so a second call is harmless.
            startCamera();
        } else {
            CameraPermissions.requestCameraPermission(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        decoder.shutdownNow();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty grantResults means the request was interrupted; it is treated like a denial
            // and closes the scanner.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                Toast.makeText(this, R.string.barcode_capture_permission_error_camera, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    private void startCamera() {
        // Guards against opening twice, for example when both onResume and a permission grant
        // reach this point.
        if (camera != null) return;

        camera = CameraPreview.openCamera(CAMERA_ID);
        if (camera == null) {
            Toast.makeText(this, R.string.barcode_capture_error_no_camera_found, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        CameraPreview.setCameraDisplayOrientation(this, CAMERA_ID, camera);
        camera.setPreviewCallback(this);
        cameraPreview = new CameraPreview(this, camera);
        previewContainer.addView(cameraPreview);
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is removed before the camera is released, so no frame is delivered for
            // a released camera.
            camera.setPreviewCallback(null);
        }
        if (cameraPreview != null) {
            cameraPreview.releaseCamera();
            previewContainer.removeView(cameraPreview);
            cameraPreview = null;
        }
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Preview frames come in the camera's default NV21 format, whose first width * height bytes are
     * the luminance plane that ZXing reads.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // A frame is dropped while a decode runs or after a link was opened, so at most one decode
        // is pending.
        if (decoding || linkOpened || data == null) return;

        // The size is read here, before the work is handed off, so the task needs only the byte
        // array and the two numbers.
        Camera.Size size = camera.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        // Set before execute, so the next frame is dropped even if it arrives before the task
        // starts.
        decoding = true;
        decoder.execute(() -> {
            String text = decode(data, width, height);
            // Cleared whether or not a code was found, which lets the next frame in.
            decoding = false;
            if (text != null) {
                runOnUiThread(() -> openLink(text));
            }
        });
    }

    private String decode(byte[] nv21, int width, int height) {
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            // No QR code in this frame.
            return null;
        } finally {
            reader.reset();
        }
    }

    private void openLink(String text) {
        // Repeats of the last rejected text are ignored, so an unrelated QR code shows its toast
        // once; a different code is checked afresh.
        if (linkOpened || isFinishing() || text.equals(rejectedText)) return;

        Uri link = Uri.parse(text.trim());
        // Only the app's own links (the manifest's filter of DynamicLinkActivity) are opened.
        Intent appLink = new Intent(Intent.ACTION_VIEW, link).setPackage(getPackageName());
        if (getPackageManager().resolveActivity(appLink, 0) == null) {
            rejectedText = text;
            Toast.makeText(this, R.string.barcode_capture_not_an_app_link, Toast.LENGTH_LONG).show();
            return;
        }
        // Set before startActivity, so any decode result queued behind this one is ignored.
        linkOpened = true;

        Intent intent = new Intent(Intent.ACTION_VIEW, link, this, DynamicLinkActivity.class);
        startActivity(intent);
        finish();
    }
}
