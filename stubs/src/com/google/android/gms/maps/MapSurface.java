// Part of the stand-in for the Google Maps SDK (not served). No SDK counterpart: the plain view
// a SupportMapFragment shows. It draws nothing and hands its touches to its GoogleMap.
package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

final class MapSurface extends FrameLayout {
    GoogleMap map;

    MapSurface(Context context) {
        super(context);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return map != null ? map.onTouchEvent(event) : super.onTouchEvent(event);
    }
}
