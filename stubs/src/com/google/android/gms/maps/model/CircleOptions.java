// Stand-in for the Google Maps SDK (not served): com.google.android.gms.maps.model.CircleOptions.
// Only android-maps-utils' CircleManager names it (GoogleMap.addCircle); nothing sets any option.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    public CircleOptions() {
    }
}
