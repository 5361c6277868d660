// Stand-in for the Google Maps SDK (not served): com.google.android.gms.maps.GoogleMap and its
// listener interfaces. It keeps markers, polylines, polygons, map type and camera and calls its
// listeners as a map would; it draws no tiles.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapObjectStore;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Camera changes: moveCamera and animateCamera set the camera at once; then, posted to the main
 * looper, the move-started listener hears the reason, an animation's callback gets onFinish (or
 * onCancel when a later change or a drag came first) and the idle listener is called.
 * Touches on the map's view act as on a map: a drag pans the camera (move started with
 * REASON_GESTURE, idle on release); a tap on a marker's icon goes to the marker click listener,
 * and when that does not consume it, the marker's info window opens and the camera animates to it.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    public interface OnCircleClickListener {
        void onCircleClick(Circle circle);
    }

    public interface OnGroundOverlayClickListener {
        void onGroundOverlayClick(GroundOverlay groundOverlay);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MapObjectStore objects = new MapObjectStore();
    private final UiSettings uiSettings = new UiSettings();
    private View view;

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), WebMercator.MIN_ZOOM, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private boolean indoorEnabled = true;

    private CancelableCallback pendingCallback;
    private int moveSequence;

    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;
    // Kept as a map keeps them; the stand-in shows no info window views and has no marker drag,
    // and nothing it holds is clickable, so these are never called.
    private OnMarkerDragListener markerDragListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnInfoWindowLongClickListener infoWindowLongClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnPolylineClickListener polylineClickListener;
    private OnPolygonClickListener polygonClickListener;
    private OnCircleClickListener circleClickListener;
    private OnGroundOverlayClickListener groundOverlayClickListener;

    // touch state
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    GoogleMap(View view) {
        this.view = view;
    }

    /** The fragment gives the map its new view when the view is made again. */
    void attachView(View view) {
        this.view = view;
    }

    // ---- shapes ----

    public Marker addMarker(MarkerOptions options) {
        return objects.addMarker(options);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return objects.addPolyline(options);
    }

    public Polygon addPolygon(PolygonOptions options) {
        return objects.addPolygon(options);
    }

    public Circle addCircle(CircleOptions options) {
        return objects.addCircle(options);
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        return objects.addGroundOverlay(options);
    }

    public void clear() {
        objects.clear();
    }

    // ---- settings ----

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Enabling needs a location permission, as on a device. No location dot is drawn. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && !hasLocationPermission()) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or "
                    + "ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    /**
     * Always reports success in this stub, and the flag changes nothing it does; the SDK returns
     * false when indoor maps cannot be enabled.
     */
    public boolean setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
        return true;
    }

    /**
     * A fixed value in this stub, whereas the SDK's minimum zoom can vary with map type, location
     * and view size.
     */
    public float getMinZoomLevel() {
        return WebMercator.MIN_ZOOM;
    }

    // ---- camera ----

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height(), density());
    }

    public void moveCamera(CameraUpdate update) {
        change(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, null);
    }

    /**
     * Nothing is animated in this stub: the camera jumps to its end state before this returns, so
     * getCameraPosition already shows the target while the posted listener calls are still to
     * come, unlike a real map, which moves through interim positions.
     */
    public void animateCamera(CameraUpdate update) {
        change(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        change(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, callback);
    }

    /** The duration is accepted but not waited for: the camera is set at once. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        if (durationMs <= 0) {
            throw new IllegalArgumentException("durationMs must be positive");
        }
        change(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, callback);
    }

    // ---- listeners ----

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) {
        infoWindowLongClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        polylineClickListener = listener;
    }

    public void setOnPolygonClickListener(OnPolygonClickListener listener) {
        polygonClickListener = listener;
    }

    public void setOnCircleClickListener(OnCircleClickListener listener) {
        circleClickListener = listener;
    }

    public void setOnGroundOverlayClickListener(OnGroundOverlayClickListener listener) {
        groundOverlayClickListener = listener;
    }

    // ---- inside ----

    private void change(CameraUpdate update, int reason, CancelableCallback callback) {
        CameraPosition next = clamp(update.change.apply(camera, width(), height(), density()));
        final CancelableCallback previous = pendingCallback;
        pendingCallback = callback;
        camera = next;
        final int sequence = ++moveSequence;
        mainHandler.post(() -> {
            if (previous != null) {
                previous.onCancel();
            }
            if (cameraMoveStartedListener != null) {
                cameraMoveStartedListener.onCameraMoveStarted(reason);
            }
            if (sequence != moveSequence) {
                return; // a later change or a drag took over; it ends the move
            }
            CancelableCallback done = pendingCallback;
            pendingCallback = null;
            if (done != null) {
                done.onFinish();
            }
            if (cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        });
    }

    /**
     * Zoom is held to fixed bounds of 2 to 21 in this stub, whereas the SDK's limits depend on map
     * type and location.
     */
    private static CameraPosition clamp(CameraPosition position) {
        double latitude = Math.max(-WebMercator.MAX_LATITUDE,
                Math.min(WebMercator.MAX_LATITUDE, position.target.latitude));
        float zoom = Math.max(WebMercator.MIN_ZOOM, Math.min(WebMercator.MAX_ZOOM, position.zoom));
        if (latitude == position.target.latitude && zoom == position.zoom) {
            return position;
        }
        return new CameraPosition(new LatLng(latitude, position.target.longitude), zoom,
                position.tilt, position.bearing);
    }

    /** Called by the map's view for each touch event. */
    boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                lastX = x;
                lastY = y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop()) {
                    dragging = true;
                    startGesture();
                }
                if (dragging) {
                    pan(x - lastX, y - lastY);
                    lastX = x;
                    lastY = y;
                }
                return true;
            // There is no fling in this stub: idle is heard at release, whereas a real map may
            // keep sliding after the finger lifts.
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    if (cameraIdleListener != null) {
                        cameraIdleListener.onCameraIdle();
                    }
                } else {
                    tap(x, y);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (cameraIdleListener != null) {
                        cameraIdleListener.onCameraIdle();
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private void startGesture() {
        moveSequence++; // a posted change no longer ends with idle: the gesture does
        CancelableCallback interrupted = pendingCallback;
        pendingCallback = null;
        if (interrupted != null) {
            interrupted.onCancel();
        }
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
        }
    }

    /** The map follows the finger: the point under it stays under it. */
    private void pan(float dx, float dy) {
        Point newCenter = new Point(Math.round(width() / 2f - dx), Math.round(height() / 2f - dy));
        LatLng target = getProjection().fromScreenLocation(newCenter);
        camera = clamp(new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing));
    }

    /**
     * A tap away from markers only closes info windows here; the SDK would also pass it to a map
     * click listener, which this stub does not offer.
     */
    private void tap(float x, float y) {
        Marker marker = objects.markerAt(getProjection(), x, y,
                view != null ? view.getResources() : null, density());
        if (marker == null) {
            objects.hideInfoWindows();
            return;
        }
        boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
        if (!consumed) {
            if (marker.getTitle() != null) {
                marker.showInfoWindow();
            }
            change(CameraUpdateFactory.newLatLng(marker.getPosition()),
                    OnCameraMoveStartedListener.REASON_API_ANIMATION, null);
        }
    }

    private boolean hasLocationPermission() {
        if (view == null) {
            return false;
        }
        Context context = view.getContext();
        return context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(),
                Process.myUid()) == PackageManager.PERMISSION_GRANTED
                || context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(),
                Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    private int width() {
        return view != null ? view.getWidth() : 0;
    }

    private int height() {
        return view != null ? view.getHeight() : 0;
    }

    private float density() {
        return view != null ? view.getResources().getDisplayMetrics().density : 1f;
    }

    private float touchSlop() {
        return view != null ? ViewConfiguration.get(view.getContext()).getScaledTouchSlop() : 8f;
    }
}
