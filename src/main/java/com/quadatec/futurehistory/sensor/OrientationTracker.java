/*
 * start() registers this object for rotation vector events at UI rate, and stop() unregisters it;
 * the started flag makes a second start() register nothing and makes a stop() before any start()
 * do nothing. Each event goes through onSensorChanged: the vector becomes a rotation matrix, which
 * is remapped for mode and display rotation and passed to getOrientation for radians. The values
 * then go to the listener in degrees, and the azimuth is also kept for getAzimuth.
 */
package com.quadatec.futurehistory.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Device orientation from the platform's rotation vector sensor. The rotation matrix is remapped
 * for the way the device is held (see {@link OrientationTrackerContract.Mode}) and for the display
 * rotation, then turned into azimuth, pitch and roll in degrees for the listener.
 */
public class OrientationTracker implements OrientationTrackerContract, SensorEventListener {

    private final Context context;
    private final Mode mode;
    private final SensorManager sensorManager;
    private final Listener listener;
    private final Sensor rotationSensor;

    private final float[] rotationMatrix = new float[9];
    private final float[] remappedMatrix = new float[9];
    private final float[] orientation = new float[3];
    private float azimuth;
    private boolean started;

    public OrientationTracker(Context context, Mode mode, SensorManager sensorManager, Listener listener) {
        this.context = context;
        this.mode = mode;
        this.sensorManager = sensorManager;
        this.listener = listener;
        // A null SensorManager or a device without the sensor leaves rotationSensor null, and
        // every start() then reports the compass as unavailable.
        this.rotationSensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    @Override
    public void start() {
        if (rotationSensor == null) {
            listener.onCompassUnavailable();
            return;
        }
        if (!started) {
            // If registration fails, started stays false, so the next start() tries again and
            // reports unavailability again.
            started = sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_UI);
            if (!started) {
                listener.onCompassUnavailable();
            }
        }
    }

    @Override
    public void stop() {
        if (started) {
            sensorManager.unregisterListener(this);
            started = false;
        }
    }

    @Override
    public float getAzimuth() {
        return azimuth;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) {
            return;
        }
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        remap(rotationMatrix, remappedMatrix);
        // Fills azimuth, pitch and roll in radians; azimuth and roll lie in -π to π, pitch in -π/2
        // to π/2.
        SensorManager.getOrientation(remappedMatrix, orientation);

        // A fresh array per event, so a listener that keeps the one it got does not see it
        // overwritten by the next reading.
        float[] degrees = new float[3];
        for (int i = 0; i < 3; i++) {
            // Example: an azimuth of π/2 radians becomes 90 degrees, facing east with 0 as north.
            degrees[i] = (float) Math.toDegrees(orientation[i]);
        }
        azimuth = degrees[0];
        listener.onOrientationChanged(degrees);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        listener.onAccuracyChanged(accuracy);
    }

    /**
     * Maps the device axes onto the axes the screen's user looks along: for a flat device only the
     * display rotation counts; held upright, the camera's line of sight (device -Z) becomes the
     * axis the azimuth is measured on.
     */
    private void remap(float[] in, float[] out) {
        int axisX;
        int axisY;
        // Example: at ROTATION_90 in FLAT mode the new X axis is device Y and the new Y axis is
        // device -X; in LOOK_THROUGH the new X is device Z instead.
        switch (displayRotation()) {
            case Surface.ROTATION_90:
                axisX = mode == Mode.FLAT ? SensorManager.AXIS_Y : SensorManager.AXIS_Z;
                axisY = SensorManager.AXIS_MINUS_X;
                break;
            case Surface.ROTATION_180:
                axisX = SensorManager.AXIS_MINUS_X;
                axisY = mode == Mode.FLAT ? SensorManager.AXIS_MINUS_Y : SensorManager.AXIS_MINUS_Z;
                break;
            case Surface.ROTATION_270:
                axisX = mode == Mode.FLAT ? SensorManager.AXIS_MINUS_Y : SensorManager.AXIS_MINUS_Z;
                axisY = SensorManager.AXIS_X;
                break;
            default:
                axisX = SensorManager.AXIS_X;
                axisY = mode == Mode.FLAT ? SensorManager.AXIS_Y : SensorManager.AXIS_Z;
                break;
        }
        SensorManager.remapCoordinateSystem(in, axisX, axisY, out);
    }

    @SuppressWarnings("deprecation")
    private int displayRotation() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a window manager the display counts as unrotated, so remap uses its default
        // case.
        return windowManager == null ? Surface.ROTATION_0 : windowManager.getDefaultDisplay().getRotation();
    }
}
