/*
 * Shows a fullscreen map that guides the user from their position to one sight passed in the
 * launch intent, and switches the bottom bar to an arrival prompt once the user is close. onCreate
 * reads the sight and travel mode, wires the views and defers initMap to the first layout pass;
 * initMap gets the map, adds the sight marker and starts location updates. Each location callback
 * recomputes the distance, updates the title and near-target state, and requests a directions
 * route, which drawRoute turns into a polyline once. The camera is driven by shared flags
 * (headingMode, following, cameraSettled, cameraCallback), fed by location callbacks, compass
 * bearings from the orientation sensor and map touches.
 */
package com.quadatec.futurehistory.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.data2.ApiClient;
import com.quadatec.futurehistory.data2.DirectionsUrlBuilder;
import com.quadatec.futurehistory.content.Sight;
import com.quadatec.futurehistory.content.Tour;
import com.quadatec.futurehistory.maps.MapUtils;
import com.quadatec.futurehistory.maps.TouchSupportMapFragment;
import com.quadatec.futurehistory.sensor.OrientationTracker;
import com.quadatec.futurehistory.sensor.OrientationTrackerContract;
import com.quadatec.futurehistory.support.LocationHelper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.maps.android.PolyUtil;

import de.bjornson.custom.TypefaceTextView;

import device.info.util.DeviceUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This displays a fullscreen map with the user position and a line to the selected sight.
 */
public class NavigationActivity extends AudioPlayerActivity {

    private static final String TAG = NavigationActivity.class.getSimpleName();
    private OrientationTracker orientationSensor;
    /**
     * Last azimuth from the orientation sensor (values[0]); animateToUser applies it only while
     * following, otherwise the camera is north-up.
     */
    private float bearing = 0;
    /**
     * In heading mode, true makes the camera rotate with the compass; it also picks the FAB icon.
     */
    private boolean following = true;
    private FloatingActionButton locationFab;
    private TouchSupportMapFragment mapFragment;
    private GoogleMap map;
    private LocationHelper locationHelper;
    private TouchSupportMapFragment.TouchListener touchListener;
    /**
     * True while the camera stays centred on the user at zoom 18; the touch listener clears it for
     * the length of a touch so updates don't move the map under the finger.
     */
    private boolean headingMode = false;
    private boolean wasHeadingMode;
    /**
     * Raw screen coordinates of the last touch-down, compared on touch-up to tell a tap from a
     * drag.
     */
    private float touchDownX;
    private float touchDownY;
    /**
     * Non-null while an animation started by this class runs; animateToUser drops requests until
     * the callback clears it.
     */
    private GoogleMap.CancelableCallback cameraCallback;
    /**
     * Set when an animation finishes; then following updates jump with moveCamera instead of
     * animating. setHeadingMode resets it.
     */
    private boolean cameraSettled;
    private MaterialButton bottomButton;
    private TextView bottomInfo;
    private View bottomLayout;
    /**
     * Switched with hysteresis in updateNavigation: on below 15, off only above 100.
     */
    private boolean nearTarget;
    private Polyline routePolyline;
    private Sight sight;
    private JSONObject routeJson;
    /**
     * Guards drawRoute so only one polyline is added, although routeJson is replaced on every
     * response.
     */
    private boolean routeDrawn;
    private RadioGroup travelModeToggle;
    private Tour.TravelMode travelMode;
    private TypefaceTextView autorotateButton;
    private boolean navigationEnded;

    /**
     * Marks the launch intent as part of a tour and passes its travel mode; onCreate reads both
     * keys. Without a tour nothing is added and onCreate uses BY_FOOT.
     */
    public static void putTourExtras(final Intent intent, final Tour tour) {
        if (tour != null) {
            intent.putExtra("isTourActive", true);
            intent.putExtra("tourTravelMode", tour.getTravelMode());
        }
    }

    /**
     * onCreate reads the sight back with getSerializableExtra under the same key.
     */
    public static Intent createIntent(final Context context, final Sight sight) {
        final Intent intent = new Intent(context, NavigationActivity.class);
        intent.putExtra("sight", sight);
        return intent;
    }

    private void hideFakeArrival() {
        findViewById(R.id.navigation_fake_arrival).setVisibility(View.GONE);
    }

    private void setupLocationFab() {
        locationFab = findViewById(R.id.location_or_rotation_fab);
        // The first tap enters heading mode north-up (following off); later taps only toggle
        // following, so this button never leaves heading mode — only a drag does.
        locationFab.setOnClickListener(view -> {
            if (!headingMode) {
                // Enter heading mode.
                setHeadingMode(true);
                setFollowing(false);
            } else {
                setFollowing(!following);
            }
        });
    }

    /**
     * No-op on an unchanged value, so repeated calls don't restart camera work.
     */
    private void setFollowing(final boolean following) {
        if (this.following == following)
            return;
        this.following = following;
        updateLocationFab();
        updateCamera(false);
    }

    /**
     * Only acts on a change. Entering the target zone fills and shows the bottom bar with the
     * sight's title and a continue button and vibrates for 500 ms; leaving it only hides the bar.
     * travelModeToggle must already be set by hideTravelModeToggle.
     */
    private void setNearTarget(final boolean nearTarget) {
        if (this.nearTarget == nearTarget)
            return;
        this.nearTarget = nearTarget;
        final String infoText;
        if (nearTarget) {
            infoText = getString(R.string.navigation_near_target_info, sight.getTitle(getSightsManager().languageFor(sight)));
            travelModeToggle.setVisibility(View.GONE);
            bottomInfo.setText(infoText);
            bottomInfo.setVisibility(View.VISIBLE);
            bottomButton.setText(getText(R.string.navigation_near_target_info_button));
            bottomButton.setContentDescription(getString(R.string.sight_navigation_arrival_continue));
            // vibrate:
            final Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(500);
            }
        }
        bottomLayout.setVisibility(nearTarget ? View.VISIBLE : View.GONE);
    }

    /**
     * Clearing cameraSettled makes the next camera change animate (with a callback that can switch
     * the map type) rather than jump.
     */
    private void setHeadingMode(final boolean headingMode) {
        if (this.headingMode == headingMode)
            return;
        cameraSettled = false;
        this.headingMode = headingMode;
        updateLocationFab();
        updateCamera(false);
    }

    /**
     * Runs from the first layout pass and again from onRequestPermissionsResult after request 201
     * is granted. Without permission it only asks and returns.
     */
    private void initMap() {
        if (!LocationHelper.hasLocationPermission(this)) {
            LocationHelper.requestLocationPermission(this, 201);
            return;
        }
        mapFragment = (TouchSupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_map);
        mapFragment.getMapAsync(googleMap -> {
            map = googleMap;
            // Enabling the my-location layer needs the permission, so it is checked again inside
            // the async callback.
            if (LocationHelper.hasLocationPermission(NavigationActivity.this)) {
                map.setMyLocationEnabled(true);
                map.getUiSettings().setMyLocationButtonEnabled(false);
                startLocationUpdates();
            }

            // touchListener must already exist, which onCreate ensures by calling
            // setupTouchListener before the layout pass that triggers initMap.
            mapFragment.setTouchListener(touchListener);
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            fitRouteBounds();
            final LatLng latLng = new LatLng(sight.latitude, sight.longitude);
            map.addMarker(new MarkerOptions()
                    .position(latLng)
                    .flat(true)
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(MapUtils.createSelectedMarkerBitmap(getApplicationContext())))
            );
            // Draws a route response that was stored before the map was ready; requestRoute only
            // draws when map is set.
            if (routeJson != null) {
                drawRoute();
            }
        });
    }

    /**
     * headingMode is changed directly here, not via setHeadingMode, so a touch doesn't refresh the
     * FAB or move the camera; updateCamera sees headingMode false and stays still while the finger
     * is down.
     */
    private void setupTouchListener() {
        touchListener = ev -> {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = ev.getRawX();
                    touchDownY = ev.getRawY();
                    wasHeadingMode = headingMode;
                    headingMode = false;
                    break;
                // Example: down at (100, 200), up at (100, 240) moves 40 > 30 on y, so it counts
                // as a drag; up at (110, 215) is a tap and heading mode simply resumes.
                case MotionEvent.ACTION_UP:
                    if (wasHeadingMode) {
                        headingMode = true;
                        if (Math.abs(touchDownX - ev.getRawX()) > 30 || Math.abs(touchDownY - ev.getRawY()) > 30) {
                            // The user dragged the map: stop following and leave heading mode.
                            following = false;
                            // headingMode was just restored to true, so this call sees a change
                            // and refreshes the FAB and camera.
                            setHeadingMode(false);
                        }
                    }
                    break;
            }
        };
    }

    /**
     * Also stores the toggle in travelModeToggle, which setNearTarget hides again later.
     */
    private void hideTravelModeToggle() {
        travelModeToggle = findViewById(R.id.navigation_travel_mode_toggle);
        travelModeToggle.setVisibility(View.GONE);
    }

    private void setupOrientationSensor() {
        final OrientationTrackerContract.Listener listener = new OrientationTrackerContract.Listener() {
            @Override
            public void onOrientationChanged(final float[] values) {
                // Only the first value is used as the bearing; updateCamera(true) moves the camera
                // just when following in heading mode.
                bearing = values[0];
                updateCamera(true);
            }

            @Override
            public void onAccuracyChanged(final int accuracy) {

            }

            @Override
            public void onCompassUnavailable() {

            }
        };

        orientationSensor = new OrientationTracker(this, OrientationTrackerContract.Mode.FLAT, (SensorManager) getSystemService(Context.SENSOR_SERVICE), listener);

    }

    @Override
    public Sight getAudioSource() {
        return sight;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Creates the helper once; every callback needs a known last location before it updates
     * navigation or requests a route.
     */
    private void startLocationUpdates() {
        if (locationHelper == null) {
            locationHelper = new LocationHelper();
        }

        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return;

        // Every location callback asks for a new route. Only the first response with a route is
        // drawn, but later ones replace routeJson, which fitRouteBounds reads.
        locationHelper.start(locationManager, () -> {
            if (locationHelper.lastLocation != null) {
                locationHelper.manualLocation = true;
                updateNavigation();
                requestRoute(travelMode);
            }
        }, this, 15000, 5);

        if (LocationHelper.hasLocationPermission(this)) {
            // Seeds the helper with a last known fix, network first and GPS as the fallback, so
            // the camera and bounds can use a position before the first update arrives.
            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }

            locationHelper.updateLocation(location);

            // Offers the GPS dialog (request 300) when the GPS provider is off.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                LocationHelper.buildGpsDialog(this, 300).show();
            }
        }
    }

    private void updateLocationFab() {
        locationFab.show();
        // Compass icon while following, my-location icon otherwise; tint is primary in heading
        // mode and grey outside it.
        locationFab.setImageResource(following ? R.drawable.ic_explore_black_24dp : R.drawable.ic_my_location_black_24dp);
        final ColorStateList color = headingMode ? getResources().getColorStateList(R.color.primary) : getResources().getColorStateList(R.color.grey);
        final Drawable icon = locationFab.getDrawable();
        DrawableCompat.setTintList(DrawableCompat.wrap(icon), color);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);

        final Intent intent = getIntent();

        // Only read from the intent when not already set.
        if (sight == null) {
            sight = (Sight) intent.getSerializableExtra("sight");
        }

        travelMode = Tour.TravelMode.BY_FOOT;
        // A tour launch overrides the default with the tour's own travel mode.
        if (intent.getBooleanExtra("isTourActive", false)) {
            travelMode = (Tour.TravelMode) intent.getSerializableExtra("tourTravelMode");
        }

        super.setupToolbarTitle(getTitleText());
        setupOrientationSensor();
        setupLocationFab();
        setupBottomButton();
        hideFakeArrival();
        setupTouchListener();
        autorotateButton = findViewById(R.id.navigation_autorotate_button);

        final ViewTreeObserver observer = autorotateButton.getViewTreeObserver();
        // initMap waits for the first layout pass because fitRouteBounds uses newLatLngBounds with
        // padding, which needs a map view that has a size. The listener removes itself so the
        // layout pass starts initMap only once.
        final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                initMap();
                autorotateButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        };

        observer.addOnGlobalLayoutListener(listener);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // locationHelper stays null until the map is ready with permission, hence the null checks
        // here and in onResume.
        orientationSensor.stop();
        if (locationHelper != null)
            locationHelper.stopUpdates();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only the location request from initMap is handled; denial closes the screen.
        if (requestCode == 201) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initMap();
            } else {
                // No location permission, no fun.
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        orientationSensor.start();
        if (locationHelper != null)
            locationHelper.startUpdates();
    }

    /**
     * Called only when switching to hybrid, giving the route a wider, semi-transparent accent line
     * for the satellite imagery; returns if no route is drawn yet.
     */
    private void styleRoute() {
        if (routePolyline == null)
            return;
        final float width = getResources().getDimensionPixelSize(R.dimen.navigation_directions_width_in_hybrid);
        routePolyline.setWidth(width);
        routePolyline.setColor(ContextCompat.getColor(this, R.color.colorAccentAlpha));

    }

    /**
     * rotationChange is true for compass updates. In heading mode, location changes always
     * recentre the camera, but compass ticks do so only while following; outside heading mode
     * nothing moves. Example: heading mode with following off ignores each sensor tick.
     */
    private void updateCamera(final boolean rotationChange) {
        if (headingMode && (!rotationChange || following)) {
            animateToUser();
        }
    }

    /**
     * Hybrid imagery only on tablets in heading mode; leaving heading mode returns to the normal
     * map. Runs from the animation's onFinish, so the type changes when the camera arrives.
     */
    private void updateMapType() {
        final boolean isTablet = DeviceUtils.isTablet(getApplicationContext());
        if (isTablet && headingMode && map.getMapType() != GoogleMap.MAP_TYPE_HYBRID) {
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            styleRoute();
        } else if (!headingMode && map.getMapType() != GoogleMap.MAP_TYPE_NORMAL) {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    private void animateToUser() {
        if (map == null)
            return;
        if (cameraCallback != null) {
            return; // only allow one callback at a time.
        }
        if (locationHelper.lastLocation == null)
            return;
        // Copies the current camera position so tilt is kept, then targets the user at zoom 18.
        final CameraPosition.Builder builder = CameraPosition.builder(map.getCameraPosition())
                .target(new LatLng(locationHelper.lastLocation.getLatitude(), locationHelper.lastLocation.getLongitude()))
                .zoom(18);
        if (following) {
            builder.bearing(bearing);
        } else {
            builder.bearing(0);
        }
        final CameraPosition cameraPosition = builder.build();

        // Once an animation has finished and the camera follows the compass, each tick jumps
        // directly; animating every tick would keep dropping updates while cameraCallback is set.
        if (cameraSettled && following) {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } else {
            // this callback is needed for switching map types at the correct time.
            resetCameraCallback();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), cameraCallback);
        }
    }

    /**
     * Only frames the overview outside heading mode, so it never fights the user-centred camera.
     */
    private void fitRouteBounds() {
        if (map == null)
            return;
        if (headingMode)
            return;

        // Use the route bounds if a route is known, otherwise just the user position and the sight.
        LatLngBounds latLngBounds;
        if (routeJson != null) {
            try {
                // Reads the first route's bounds from the directions response; a missing field
                // logs the error and leaves the camera as it is.
                final JSONObject northeast = routeJson.getJSONArray("routes")
                        .getJSONObject(0)
                        .getJSONObject("bounds")
                        .getJSONObject("northeast");
                final JSONObject southwest = routeJson.getJSONArray("routes")
                        .getJSONObject(0)
                        .getJSONObject("bounds")
                        .getJSONObject("southwest");
                latLngBounds = new LatLngBounds(new LatLng(southwest.getDouble("lat"), southwest.getDouble("lng")), new LatLng(northeast.getDouble("lat"), northeast.getDouble("lng")));
            } catch (final JSONException e) {
                e.printStackTrace();
                return;
            }
        } else {
            final LatLngBounds.Builder builder = new LatLngBounds.Builder();
            // Without a known position the bounds hold only the sight.
            if (locationHelper.lastLocation != null) {
                builder.include(new LatLng(locationHelper.lastLocation.getLatitude(), locationHelper.lastLocation.getLongitude()));
            }
            builder.include(new LatLng(sight.latitude, sight.longitude));
            latLngBounds = builder.build();
        }
        final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, getResources().getDimensionPixelOffset(R.dimen.navigation_padding));
        resetCameraCallback();
        map.animateCamera(cameraUpdate, cameraCallback);
    }

    private void resetCameraCallback() {
        // A new callback per animation. Both outcomes clear cameraCallback so animateToUser may
        // start another; only a finished animation marks the camera settled and updates the map
        // type.
        cameraCallback = new GoogleMap.CancelableCallback() {
            @Override
            public void onCancel() {
                // can actually animate again.
                cameraCallback = null;
            }

            @Override
            public void onFinish() {
                // can actually animate again.
                cameraCallback = null;
                cameraSettled = true;
                updateMapType();
            }
        };
    }

    private void drawRoute() {
        if (routeDrawn)
            return;

        // Set before parsing so a second call cannot add another polyline; reset below when this
        // response holds no route.
        routeDrawn = true;
        String routeString = "";
        try {
            routeString = routeJson.getJSONArray("routes")
                    .getJSONObject(0)
                    .getJSONObject("overview_polyline")
                    .getString("points");
        } catch (final JSONException e) {
            e.printStackTrace();
            // No route in this response (e.g. ZERO_RESULTS): a later response may still be drawn.
            routeDrawn = false;
            return;
        }

        // Decodes the first route's encoded overview polyline into map points.
        final List<LatLng> routePoints = PolyUtil.decode(routeString.trim());

        final float width = getResources().getDimensionPixelSize(R.dimen.three_dp);
        final int color = ContextCompat.getColor(this, R.color.colorAccent);

        routePolyline = map.addPolyline(new PolylineOptions()
                .addAll(routePoints)
                .color(color)
                .width(width)
        );
        // Reframes the camera to the route's own bounds now that routeJson is known.
        fitRouteBounds();
    }

    /**
     * Needs a known position. Each response replaces routeJson even after the route was drawn;
     * errors are not reported.
     */
    private void requestRoute(final Tour.TravelMode mode) {
        if (locationHelper.lastLocation == null)
            return;
        final String url = new DirectionsUrlBuilder(this).buildUriFromLocation(mode, locationHelper.lastLocation, sight).toString();
        getApi().requestJsonObject(url, new ApiClient.JsonObjectCallback() {
            @Override
            public void onResponse(final JSONObject jsonObject) {
                Log.d(TAG, jsonObject.toString());
                routeJson = jsonObject;
                if (map != null) {
                    drawRoute();
                }
            }

            @Override
            public void onError(final String message) {
            }

            @Override
            public void onNoConnection() {
                Toast.makeText(NavigationActivity.this, getString(R.string.alert_no_internet), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Title built from the sight's title in its language and its formatted distance.
     */
    private String getTitleText() {
        return getString(R.string.navigation_title, sight.getTitle(getSightsManager().languageFor(sight)), LocationHelper.formatDistance(this, sight.distance));
    }

    private void updateNavigation() {
        if (!navigationEnded) {
            // sight.distance is read after computeDistance. Example: 10 sets nearTarget; a later
            // 40 keeps it; only above 100 does it clear, so GPS jitter around one threshold
            // doesn't toggle the bar.
            locationHelper.computeDistance(sight);

            if (!nearTarget && sight.distance < 15) {
                setNearTarget(true);
            } else if (nearTarget && sight.distance > 100) {
                setNearTarget(false);
            }
        }

        LocationHelper.formatDistance(this, sight.distance);
        // The title and camera are refreshed on every location callback, including after arrival.
        super.setTitle(getTitleText());
        updateCamera(false);
    }

    private void setupBottomButton() {
        bottomButton = findViewById(R.id.navigation_bottom_button);
        bottomInfo = findViewById(R.id.navigation_bottom_info);
        bottomLayout = findViewById(R.id.navigation_bottom_layout);
        // Near the target the button closes the screen with RESULT_OK and a slide-out; otherwise
        // it hides the bar and starts heading mode.
        bottomButton.setOnClickListener(view -> {
            if (nearTarget || navigationEnded) {
                // end this activity and go to sight details
                setResult(Activity.RESULT_OK);
                finish();
                overridePendingTransition(0, R.animator.activity_slide_out_to_right);
            } else {
                bottomLayout.setVisibility(View.GONE);
                setHeadingMode(true);
                updateLocationFab();
            }
        });
        hideTravelModeToggle();
    }

}
