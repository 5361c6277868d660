/*
 * Connects a camera opened elsewhere to this surface through the SurfaceHolder callback that it
 * registers on itself. The view only attaches its surface and starts, restarts or stops the
 * preview. releaseCamera cuts that link and unregisters the callback, after which every callback
 * does nothing. Closing the camera is left to the caller.
 */
package com.quadatec.futurehistory.ui.views.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the live picture of an android.hardware.Camera. The preview starts when the surface is
 * created and stops when it is destroyed or releaseCamera is called.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

  private static final String TAG = "CameraPreview";

  private Camera camera;

  public CameraPreview(Context context, Camera camera) {
    super(context);
    this.camera = camera;
    getHolder().addCallback(this);
  }

  /**
   * Opens the camera with the given id; null when it is missing or in use.
   */
  public static Camera openCamera(int cameraId) {
    try {
      return Camera.open(cameraId);
    } catch (RuntimeException e) {
      // Camera.open throws a RuntimeException when the id cannot be used, so callers must check
      // the result for null.
      Log.e(TAG, "Camera " + cameraId + " not available", e);
      return null;
    }
  }

  /**
   * Turns the preview so it stands upright for the activity's current display rotation.
   */
  public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(cameraId, info);
    int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
    int degrees = 0;
    switch (rotation) {
      case Surface.ROTATION_90:
        degrees = 90;
        break;
      case Surface.ROTATION_180:
        degrees = 180;
        break;
      case Surface.ROTATION_270:
        degrees = 270;
        break;
      default:
        break;
    }
    // Take a back camera with orientation 90 on a display rotated 90: the result is (90 - 90 +
    // 360) % 360 = 0. A front camera with the same values gives (90 + 90) % 360 = 180, and then
    // (360 - 180) % 360 = 180.
    int result;
    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      // The front camera is mirrored.
      result = (360 - (info.orientation + degrees) % 360) % 360;
    } else {
      result = (info.orientation - degrees + 360) % 360;
    }
    camera.setDisplayOrientation(result);
  }

  /**
   * Stops the preview and detaches this view from the camera; the caller releases the camera.
   */
  public void releaseCamera() {
    if (camera != null) {
      camera.stopPreview();
      // Clearing the frame callback stops further frames from being delivered after release.
      camera.setPreviewCallback(null);
      // Unregistering keeps later surface events from restarting a camera that the caller may
      // already have released.
      getHolder().removeCallback(this);
      camera = null;
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    if (camera == null) {
      return;
    }
    try {
      camera.setPreviewDisplay(holder);
      camera.startPreview();
    } catch (IOException | RuntimeException e) {
      Log.e(TAG, "Could not start the camera preview", e);
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    if (camera == null || holder.getSurface() == null) {
      return;
    }
    try {
      // A change of size or format needs the preview stopped before the display is set again.
      camera.stopPreview();
      camera.setPreviewDisplay(holder);
      camera.startPreview();
    } catch (IOException | RuntimeException e) {
      Log.e(TAG, "Could not restart the camera preview", e);
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    if (camera != null) {
      camera.stopPreview();
    }
  }
}
