/*
 * Wraps the map fragment's view in a frame layout that reports each touch event to an optional
 * listener before passing it on as usual. The listener therefore observes touches without
 * consuming them.
 */
package com.quadatec.futurehistory.maps;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

public class TouchSupportMapFragment extends SupportMapFragment {
    public View mapView;
    public TouchFrameLayout container;
    private TouchListener touchListener;
    @Override
    public View getView() {
        // Returns the inner map view, not the wrapping container that onCreateView hands back to
        // the system.
        return mapView;
    }

    public void setTouchListener(TouchListener listener) {
        touchListener = listener;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        mapView = super.onCreateView(inflater, parent, savedInstanceState);
        container = new TouchFrameLayout(getActivity());
        container.addView(mapView);
        return container;

    }

    public class TouchFrameLayout extends FrameLayout {
        public TouchFrameLayout(Context context) {
            super(context);
        }
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Events that arrive before setTouchListener, or while the listener is null, are
            // dispatched without notice.
            if(touchListener != null) {
                touchListener.onTouch(event);
            }
            return super.dispatchTouchEvent(event);
        }
    }

    public interface TouchListener {
        public void onTouch(MotionEvent ev);
    }
}
