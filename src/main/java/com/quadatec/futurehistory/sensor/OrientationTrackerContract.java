/*
 * The lifecycle, callbacks and azimuth query that screens depend on instead of a concrete sensor
 * class. A screen calls start() to begin receiving Listener callbacks and stop() to end them, and
 * it can poll getAzimuth between callbacks; the Mode given to the tracker decides which device
 * axis the azimuth follows.
 */
package com.quadatec.futurehistory.sensor;

/**
 * What an orientation tracker offers its screens: the compass of the AR overlay (device held
 * upright, looking through the camera) and the heading of the navigation map (device held flat).
 */
public interface OrientationTrackerContract {

    /**
     * How the device is held. FLAT: screen facing up. LOOK_THROUGH: upright, the back camera
     * pointing at what the user looks at.
     */
    enum Mode {
        FLAT,
        LOOK_THROUGH
    }

    interface Listener {
        /**
         * @param orientation azimuth, pitch and roll in degrees; the azimuth runs from -180 to 180
         *                    with 0 = north.
         */
        void onOrientationChanged(float[] orientation);

        /**
         * @param accuracy one of the SensorManager.SENSOR_STATUS_* values (0 unreliable .. 3 high).
         */
        void onAccuracyChanged(int accuracy);

        /**
         * The device has no rotation vector sensor, so no heading will arrive.
         */
        void onCompassUnavailable();
    }

    void start();

    void stop();

    /**
     * The last azimuth in degrees (-180 to 180, 0 = north), 0 before the first reading.
     */
    float getAzimuth();
}
