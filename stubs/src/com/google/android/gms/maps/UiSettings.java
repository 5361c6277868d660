// Stand-in for the Google Maps SDK (not served): com.google.android.gms.maps.UiSettings.
package com.google.android.gms.maps;

/** The map's UI switches. The stand-in draws no buttons and has no tilt gesture; it keeps the values. */
public final class UiSettings {
    boolean myLocationButtonEnabled = true;
    boolean tiltGesturesEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }
}
