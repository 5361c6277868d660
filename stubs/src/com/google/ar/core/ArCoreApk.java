// Stand-in for ARCore's ArCoreApk (com.google.ar:core, not served): the install check. There is no
// ARCore APK here, so what the device offers is a setting of this stand-in (setAvailability; default
// SUPPORTED_INSTALLED, so a run gets AR), and whether the user accepts a requested install is
// another (setInstallAccepted; default true).
package com.google.ar.core;

import android.app.Activity;

import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

public class ArCoreApk {

    /** What the device offers for ARCore. */
    public enum Availability {
        UNSUPPORTED_DEVICE_NOT_CAPABLE,
        SUPPORTED_NOT_INSTALLED,
        SUPPORTED_APK_TOO_OLD,
        SUPPORTED_INSTALLED
    }

    /** The answer of requestInstall. */
    public enum InstallStatus {
        INSTALLED,
        INSTALL_REQUESTED
    }

    private static final ArCoreApk INSTANCE = new ArCoreApk();

    private static Availability availability = Availability.SUPPORTED_INSTALLED;
    private static boolean installAccepted = true;

    private ArCoreApk() {
    }

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    /**
     * Stand-in setting (not in the real API): what this device offers. Default SUPPORTED_INSTALLED;
     * a test sets UNSUPPORTED_DEVICE_NOT_CAPABLE or SUPPORTED_NOT_INSTALLED to walk the other paths.
     */
    public static synchronized void setAvailability(Availability value) {
        availability = value;
    }

    /**
     * Stand-in setting (not in the real API): whether the user accepts the install that requestInstall
     * asks for. Default true.
     */
    public static synchronized void setInstallAccepted(boolean accepted) {
        installAccepted = accepted;
    }

    /**
     * INSTALLED when ARCore is there. When it is missing or too old: with userRequestedInstall true the
     * install is asked for (INSTALL_REQUESTED) and, if accepted, ARCore counts as installed from then
     * on; with false after such a request, a declined install throws
     * UnavailableUserDeclinedInstallationException. A device that cannot run ARCore throws
     * UnavailableDeviceNotCompatibleException.
     */
    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall)
            throws UnavailableDeviceNotCompatibleException, UnavailableUserDeclinedInstallationException {
        synchronized (ArCoreApk.class) {
            switch (availability) {
                case SUPPORTED_INSTALLED:
                    return InstallStatus.INSTALLED;
                case UNSUPPORTED_DEVICE_NOT_CAPABLE:
                    throw new UnavailableDeviceNotCompatibleException();
                default:
                    if (userRequestedInstall) {
                        if (installAccepted) {
                            availability = Availability.SUPPORTED_INSTALLED;
                        }
                        return InstallStatus.INSTALL_REQUESTED;
                    }
                    throw new UnavailableUserDeclinedInstallationException();
            }
        }
    }
}
