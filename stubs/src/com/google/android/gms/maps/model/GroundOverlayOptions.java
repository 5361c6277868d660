// Stand-in for the Google Maps SDK (not served): com.google.android.gms.maps.model.GroundOverlayOptions.
// Only android-maps-utils' GroundOverlayManager names it (GoogleMap.addGroundOverlay); nothing sets any option.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
    public GroundOverlayOptions() {
    }
}
