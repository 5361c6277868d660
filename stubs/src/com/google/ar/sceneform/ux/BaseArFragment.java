// Stand-in for Sceneform UX's BaseArFragment (com.google.ar.sceneform.ux:sceneform-ux, not served): a
// fragment whose view is an ArSceneView and which passes taps on detected planes to its listener.
// There is no camera or ARCore session: planes and taps come from the host hooks detectPlane and
// deliverPlaneTap.
package com.google.ar.sceneform.ux;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.sceneform.ArSceneView;

import java.util.Collections;

public abstract class BaseArFragment extends Fragment {

    public interface OnTapArPlaneListener {
        void onTapPlane(HitResult hitResult, Plane plane, MotionEvent motionEvent);
    }

    private ArSceneView arSceneView;
    private OnTapArPlaneListener onTapArPlaneListener;
    private Plane lastDetectedPlane;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Made as soon as the fragment is attached, so the scene is there right after inflation.
        if (arSceneView == null) {
            arSceneView = new ArSceneView(context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (arSceneView.getParent() instanceof ViewGroup) {
            ((ViewGroup) arSceneView.getParent()).removeView(arSceneView);
        }
        return arSceneView;
    }

    /** The scene view, or null before the fragment is attached. */
    public ArSceneView getArSceneView() {
        return arSceneView;
    }

    public void setOnTapArPlaneListener(OnTapArPlaneListener listener) {
        onTapArPlaneListener = listener;
    }

    /**
     * Stand-in host hook (not in the real API): the session detects a new horizontal plane. A frame whose
     * updated trackables hold it reaches the ArSceneView, so the scene's update listeners run once.
     */
    public Plane detectPlane() {
        Plane plane = new Plane();
        lastDetectedPlane = plane;
        if (arSceneView != null) {
            arSceneView.deliverFrame(new Frame(Collections.singletonList(plane)));
        }
        return plane;
    }

    /**
     * Stand-in host hook (not in the real API): the user taps the screen at (x, y) in view pixels and the
     * tap hits the last detected plane (one is detected first if there is none). The OnTapArPlaneListener,
     * if set, gets the hit, the plane and the tap's ACTION_UP event. Returns whether a listener got it.
     */
    public boolean deliverPlaneTap(float x, float y) {
        Plane plane = lastDetectedPlane != null ? lastDetectedPlane : detectPlane();
        OnTapArPlaneListener listener = onTapArPlaneListener;
        if (listener == null) {
            return false;
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0);
        try {
            listener.onTapPlane(new HitResult(plane), plane, event);
        } finally {
            event.recycle();
        }
        return true;
    }
}
