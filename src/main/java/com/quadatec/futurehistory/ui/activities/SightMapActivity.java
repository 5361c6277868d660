/*
 * Shows one sight on a map with a marker and a shaded wedge for its view direction, plus buttons
 * to start navigation, center on the user's last known location and turn the map back to north.
 * onCreate reads the sight and tour extras, asks once for the last location, requests the map
 * asynchronously and binds the buttons; onMapReady later stores the map, places the camera and
 * draws the overlays. Because the map arrives after onCreate, button handlers that touch it check
 * for null. The location button is disabled after each use and re-enabled by a user gesture on the
 * map.
 */
package com.quadatec.futurehistory.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.content.Sight;
import com.quadatec.futurehistory.content.Tour;
import com.quadatec.futurehistory.maps.MapUtils;
import com.quadatec.futurehistory.support.LocationHelper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import com.google.maps.android.SphericalUtil;
import network.connectivity.util.ConnectivityChecker;

public class SightMapActivity extends AudioPlayerActivity implements OnMapReadyCallback {

    /**
     * Read from the "sight" extra; it is used for the title, the map position and the overlays,
     * and it is also returned as the audio source.
     */
    private Sight sight;
    private Tour selectedTour;
    private GoogleMap map;
    /**
     * Set only in onMapReady, before drawSightOverlays reads it.
     */
    private LatLng sightPosition;
    private FloatingActionButton locationFab;
    private FloatingActionButton navigationFab;
    private FloatingActionButton compassFab;
    /**
     * Only ever replaced by a non-null result, so it stays null without permission or without a
     * cached fix.
     */
    private Location lastLocation;
    private SupportMapFragment mapFragment;

    private void startNavigation() {
        Intent intent = NavigationActivity.createIntent(this, sight);

        // The tour comes straight from the "selectedTour" extra and may be null if that extra was
        // absent.
        NavigationActivity.putTourExtras(intent, selectedTour);

        startActivity(intent);
    }

    /**
     * Keeps the current target, zoom and tilt and changes only the bearing, animating over 400 ms
     * with no completion callback; a bearing of 0 points north up.
     */
    private void setCameraBearing(GoogleMap map, float bearing) {
        CameraPosition cameraPosition = CameraPosition.builder(
                map.getCameraPosition()).bearing(bearing).build();

        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition),
                400,
                null);
    }

    private void bindViews() {
        // Dereferences sight, so onCreate must have read a non-null "sight" extra first.
        super.setupToolbarTitle(sight.displayTitleFor(this, getSightsManager()));

        navigationFab = findViewById(R.id.navigation_fab);
        navigationFab.setOnClickListener((view) -> startNavigation());

        locationFab = findViewById(R.id.location_fab);
        locationFab.setOnClickListener((view) -> centerOnLocation());

        compassFab = findViewById(R.id.compass_fab);
        compassFab.setOnClickListener((view) -> resetCompass());
    }

    private void resetCompass() {
        // Before onMapReady there is no map to turn.
        if (map != null) {
            setCameraBearing(map, 0);
        }
    }

    private void drawSightOverlays() {
        // Removes earlier markers and polygons so that a second call does not draw duplicates.
        map.clear();

        // A flat marker anchored at its centre sits exactly on the sight and turns with the map.
        map.addMarker(new MarkerOptions()
                .position(sightPosition)
                .flat(true)
                .anchor(0.5F, 0.5F)
                .icon(BitmapDescriptorFactory.fromBitmap(MapUtils.createSelectedMarkerBitmap(getApplicationContext()))));

        // Returning true consumes the click, so the map's default reaction to a marker tap does
        // not happen.
        map.setOnMarkerClickListener(marker -> true);

        // Closed wedge starting and ending at the sight. Both outer points use the fixed 50.0 from
        // offsetLatLng, with viewDirection - viewAngle/2 and viewDirection + viewAngle/2 as the other
        // argument. For example, 90 and 60 give 60 and 120. Only the fill is drawn.
        map.addPolygon(new PolygonOptions()
                .add(sightPosition,
                        offsetLatLng(sightPosition, sight.getViewDirection() - sight.getViewAngle() / 2.),
                        offsetLatLng(sightPosition, sight.getViewDirection() + sight.getViewAngle() / 2.),
                        sightPosition)
                .strokeColor(Color.TRANSPARENT)
                .strokeWidth(0F)
                .fillColor(ContextCompat.getColor(this, R.color.map_view_overlay)));
    }

    /**
     * The bearing goes in as computeOffset's heading, in degrees. The distance is always 50.0 m.
     */
    private LatLng offsetLatLng(LatLng center, double bearing) {
        final double distance = 50.0D;
        return SphericalUtil.computeOffset(center, distance, bearing);
    }

    /**
     * The keys must match the ones onCreate reads; both objects travel as Serializable extras.
     */
    public static Intent createIntent(Context context, Sight sight, Tour selectedTour) {
        Intent intent = new Intent(context, SightMapActivity.class);

        intent.putExtra("sight", sight);
        intent.putExtra("selectedTour", selectedTour);

        return intent;
    }

    private void moveCameraTo(double latitude, double longitude) {
        LatLng latLng = new LatLng(latitude, longitude);

        // One level further out than the 19 used when the map first opens, so the user's
        // surroundings fit.
        float zoom = 18.0F;

        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, zoom);

        // Needs a non-null map; the only caller, centerOnLocation, checks that.
        map.animateCamera(cameraUpdate);
    }

    private void requestLocation() {
        FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Without permission no request is made and lastLocation stays null, so the location
        // button only disables itself.
        if (LocationHelper.hasLocationPermission(this)) {
            mFusedLocationClient.getLastLocation()
                                .addOnSuccessListener(this, location -> {
                                    if (location != null) {
                                        lastLocation = location;
                                    }
                                });
        }
    }

    private void setupMap() {
        requestLocation();

        // The cast assumes the layout hosts a SupportMapFragment under this id.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.sight_detail_map);
        // The result arrives later in onMapReady on this activity.
        mapFragment.getMapAsync(this);
    }

    private void disableLocationFab() {
        locationFab.setEnabled(false);
    }

    private void enableLocationFab() {
        locationFab.setEnabled(true);
    }

    /**
     * A camera move by the user (a pan or zoom gesture) re-enables the location button; the app's
     * own camera animations leave it as it is.
     */
    private void setupCameraListener() {
        // Called only from onMapReady, once map is non-null.
        map.setOnCameraMoveStartedListener(reason -> {
            if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                enableLocationFab();
            }
        });
    }

    /**
     * Without a known location (or before onMapReady) the camera stays put, yet the button is
     * still disabled until the user next moves the map.
     */
    private void centerOnLocation() {
        if (lastLocation != null && map != null) {
            moveCameraTo(lastLocation.getLatitude(), lastLocation.getLongitude());
        }

        disableLocationFab();
    }

    @Override
    public Sight getAudioSource() {
        return sight;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sight_map);

        // bindViews reads the toolbar title from sight, so the "sight" extra must be present.
        sight = (Sight) getIntent().getSerializableExtra("sight");
        // getSerializableExtra gives null when the extra is missing.
        selectedTour = (Tour) getIntent().getSerializableExtra("selectedTour");

        // Map setup is started before the buttons are bound, but onMapReady runs later in any
        // case.
        setupMap();

        bindViews();
    }

    @Override
    public void hidePlayer() {
        super.hidePlayer();

        // The buttons reappear only after the base class has hidden the player.
        locationFab.show();
        navigationFab.show();
    }

    @Override
    public void togglePlayer() {
        // The buttons are hidden before the base class changes the player's state.
        locationFab.hide();
        navigationFab.hide();

        super.togglePlayer();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored before the sight check so the compass and location buttons still work even when
        // no sight was passed.
        map = googleMap;

        if (sight == null) {
            return;
        }

        // The built-in location button is turned off; the activity's own location button takes its
        // place.
        map.getUiSettings().setMyLocationButtonEnabled(false);

        sightPosition = new LatLng(sight.latitude, sight.longitude);
        float zoom = 19.0F;
        // moveCamera jumps without animation, so the map opens already on the sight at zoom 19.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(sightPosition, zoom));

        // Hybrid adds satellite imagery that needs the network; the normal map type is used
        // offline.
        if (ConnectivityChecker.isOnline(getApplicationContext())) {
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }

        if (LocationHelper.hasLocationPermission(this)) {
            // Enabling the location layer without permission would throw a SecurityException.
            map.setMyLocationEnabled(true);
        }

        // Must follow the assignment of sightPosition, which the overlays use.
        drawSightOverlays();

        setupCameraListener();
    }

}
