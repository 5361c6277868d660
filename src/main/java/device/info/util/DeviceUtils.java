/*
 * The configuration is read at each call, so the answer follows the current configuration. A
 * smallest width of 599 dp counts as a phone, 600 as a tablet.
 */
package device.info.util;

import android.content.Context;

/**
 * Device facts the screens ask for.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * A tablet is a device whose smallest screen width is at least 600 dp.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
