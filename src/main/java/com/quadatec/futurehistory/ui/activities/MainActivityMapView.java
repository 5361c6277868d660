/*
 * Shows sights on a clustered map next to a thumbnail list and a grid, with place search, the
 * device location and tour routes. When the camera stops, the visible region is checked against
 * the stored query bounds. The sights manager then either fetches sights for a larger region or
 * narrows the sights it already has, and its listener refreshes both lists and rebuilds the
 * markers. Thumbs, cards and markers select sights through the view model, whose selected-cluster
 * LiveData drives applySight and whose view-mode LiveData switches between map, grid and expanded
 * cards. Every observer is registered in onMapReady, after the map and the cluster manager exist.
 */
package com.quadatec.futurehistory.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.support.BuildFlavor;
import com.quadatec.futurehistory.support.DisplayUtils;
import com.quadatec.futurehistory.support.LocationHelper;
import com.quadatec.futurehistory.data2.DirectionsLoader;
import com.quadatec.futurehistory.data2.SightComparator;
import com.quadatec.futurehistory.data2.SightsManager;
import com.quadatec.futurehistory.content.Sight;
import com.quadatec.futurehistory.content.SightCluster;
import com.quadatec.futurehistory.content.Tour;
import com.quadatec.futurehistory.maps.MapLayoutUtils;
import com.quadatec.futurehistory.maps.MapUtils;
import com.quadatec.futurehistory.maps.SelectedPlace;
import com.quadatec.futurehistory.maps.SightClusterRenderer;
import com.quadatec.futurehistory.maps.SightMarkerItem;
import com.quadatec.futurehistory.model.broadcast.BroadcastRole;
import com.quadatec.futurehistory.guide.GuideDialogs;
import com.quadatec.futurehistory.guide.GuideTarget;
import com.quadatec.futurehistory.viewmodel.SightMapViewModel;
import com.quadatec.futurehistory.ui.views.sights.SightCardViewHolder;
import com.quadatec.futurehistory.ui.views.sights.SightItemViewHolder;
import com.quadatec.futurehistory.ui.views.sights.SightThumbViewHolder;
import com.quadatec.futurehistory.ui.views.tourlist.SightGridAdapter;
import com.quadatec.futurehistory.ui.views.tourlist.SightThumbAdapter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.collections.MarkerManager;

import de.bjornson.custom.TypefaceTextView;
import de.bjornson.custom.clustering.DefaultClusterAlgorithm;
import de.bjornson.custom.clustering.TunableClusterAlgorithm;

import map.policy.check.SatelliteMapPolicy;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

/**
 * Besides the map callbacks, the renderer reports camera idle back to this activity, and
 * DirectionsLoader delivers tour routes to onResults.
 */
public class MainActivityMapView extends TourToolbarActivity
        implements OnMapReadyCallback,
        GoogleMap.OnCameraMoveStartedListener,
        GoogleApiClient.OnConnectionFailedListener,
        DirectionsLoader.DirectionsCallback,
        SightClusterRenderer.CameraIdleListener {

    /**
     * Registered in a field initializer, so it exists before the activity starts. Only RESULT_OK
     * reaches handleTourResult, so a cancelled broadcast screen leaves the tour unchanged.
     */
    private final ActivityResultLauncher<Intent> tourLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            handleTourResult(result.getData());
                        }
                    }
            );

    /**
     * Kept so showThumbsOnboarding can wait while this prompt is still on screen.
     */
    private SimpleTooltip placesOnboarding;
    /**
     * Kept so dismissThumbsOnboarding can close the prompt when a sight is selected or the grid
     * opens.
     */
    private SimpleTooltip thumbsOnboarding;

    /**
     * Made visible by fetchSightsIn. The onSights, onError and onCancel callbacks hide it again.
     */
    private View loadingView;

    /**
     * These listeners are passed to the adapters at construction, so setupListeners and
     * initThumbListener must run before setupThumbList and setupGridView.
     */
    private SightThumbViewHolder.OnSelectListener sightSelectListener;
    private SightCardViewHolder.Listener cardListener;
    private SightItemViewHolder.OnSightClickListener thumbClickListener;

    private ConstraintLayout gridLayout;
    private ConstraintLayout mainLayout;

    private RecyclerView gridRecyclerView;
    private RecyclerView sightListView;

    /**
     * Null until onMapReady. animateCamera, rebuildMarkers and onResults check for null, but the
     * other camera helpers assume the map is ready.
     */
    private GoogleMap googleMap;
    private SightMapViewModel sightMapViewModel;
    private FloatingActionButton locationFab;
    private TypefaceTextView openGridButton;
    private TypefaceTextView closeGridButton;
    private AutocompleteSupportFragment placesFragment;
    private AppCompatImageButton clearButton;
    private SnapHelper snapHelper;
    private AlertDialog gpsDialog;
    /**
     * Null until onMapReady, so selectSight and clearSelection do nothing before the map is ready.
     */
    private ClusterManager<SightMarkerItem> clusterManager;
    private SightClusterRenderer clusterRenderer;

    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Snap target chosen by the pager snap helper, or -1 when none. It is consumed and reset once
     * scrolling goes idle.
     */
    private int pendingIndex = -1;
    /**
     * Set by a drag or by the previous/next buttons. It makes scrollToSight scroll smoothly and
     * lets an idle list select its first fully visible item. scrollToSight and applySight reset
     * it.
     */
    private boolean userScrolling = false;
    /**
     * Set when applySight moves the camera, so onCameraIdle repeats the expansion and scroll once
     * the camera has stopped.
     */
    private boolean pendingExpand;
    private SightThumbAdapter thumbAdapter;
    private SightGridAdapter gridAdapter;

    /**
     * Runs for each change of the selected cluster. The onboarding prompt is closed without
     * resetting its shown flag, and the marker is looked up by sight id in the map that
     * addClusterMarker fills.
     */
    private void applySight(Sight selectedPoint) {
        dismissThumbsOnboarding(false);
        SightMarkerItem marker = getSightsManager().markers.get(selectedPoint.getId());
        // The view-angle overlay only exists in hybrid mode, which updateMapType uses from zoom 18
        // up.
        if (googleMap.getMapType() == GoogleMap.MAP_TYPE_HYBRID) {
            addPolygonOverlay();
        }

        // scrollToSight clears pendingExpand, so the branch below must set it afterwards.
        scrollToSight(selectedPoint);

        // Already expanded, so the camera stays where it is. Otherwise it moves to the whole tour
        // or to the marker, and onCameraIdle finishes the expansion.
        if (sightMapViewModel.isExpanded()) {
            pendingExpand = false;
        } else {
            if (getSelectedTour() != null) {
                zoomToTour(getSelectedTour());
            } else {
                focusMarker(marker);
            }
            userScrolling = false;
            pendingExpand = true;
            sightMapViewModel.setMode(SightMapViewModel.ViewMode.EXPANDED);
        }
    }

    /**
     * The old polygon is removed first so at most one overlay from here remains. A new one needs a
     * non-empty selected cluster, a selected sight and a view angle of at least 1, and it is
     * stored in the view model so removePolygon can take it off the map.
     */
    private void addPolygonOverlay() {
        clearOverlayPolygon();
        SightCluster currentSightCluster = sightMapViewModel.getSelectedClusters().getValue();
        Sight sight = sightMapViewModel.getSelectedPoint();
        if (!currentSightCluster.getPoints().isEmpty() && sight != null && sight.getViewAngle() >= 1) {
            PolygonOptions options = MapLayoutUtils.buildOverlay(this, currentSightCluster.getPosition(), sight);
            Polygon polygon = googleMap.addPolygon(options);
            sightMapViewModel.setPolygon(polygon);
        }
    }

    /**
     * Each card action works on the current selection. Previous and next find the selected sight
     * in the thumb adapter and move one step; for example, from index 3, onNext selects index 4. A
     * null neighbour, or a sight missing from the adapter, leaves the selection unchanged.
     * userScrolling makes the following scroll smooth.
     */
    private void setupListeners() {
        sightSelectListener = this::selectSight;
        cardListener = new SightCardViewHolder.Listener() {
            @Override
            public void onOpen(Sight sight) {
                openSight(sight);
            }

            @Override
            public void onPrevious() {
                int index = thumbAdapter.indexOfSight(sightMapViewModel.getSelectedPoint().getId());
                if (index != -1) {
                    Sight previousSight = thumbAdapter.getSight(index - 1);
                    if (previousSight != null) {
                        userScrolling = true;
                        selectSight(previousSight);
                    }
                }
            }

            @Override
            public void onNext() {
                int index = thumbAdapter.indexOfSight(sightMapViewModel.getSelectedPoint().getId());
                if (index != -1) {
                    Sight nextSight = thumbAdapter.getSight(index + 1);
                    if (nextSight != null) {
                        userScrolling = true;
                        selectSight(nextSight);
                    }
                }
            }

            @Override
            public void onClose() {
                clearSelection();
            }

            @Override
            public void onNavigate(Sight sight) {
                openNavigation(sight);
            }
        };

        // The buttons only set the view mode; observeViewMode does the view work.
        openGridButton.setOnClickListener((view) -> {
            sightMapViewModel.setMode(SightMapViewModel.ViewMode.GRID);
        });

        closeGridButton.setOnClickListener((view) -> {
            sightMapViewModel.setMode(SightMapViewModel.ViewMode.MAP);
        });
    }

    private void initLocationClient() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    /**
     * The map arrives later through onMapReady, so nothing here may touch googleMap.
     */
    private void initMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    /**
     * setupPlaces comes first because it styles the autocomplete fragment's views. bindViews then
     * builds the listeners and the thumb list that bindGridViews relies on.
     */
    private void initUi() {
        setupPlaces();
        bindViews();
        bindGridViews();
    }

    private void bindViews() {
        mainLayout = findViewById(R.id.main_layout_map);
        sightListView = findViewById(R.id.sight_list_recycler_view);

        openGridButton = findViewById(R.id.sight_open_grid_textview_button);
        openGridButton.setVisibility(View.VISIBLE);

        closeGridButton = findViewById(R.id.sight_close_grid_textview_button);
        loadingView = findViewById(R.id.main_map_loading);

        locationFab = findViewById(R.id.location_fab);
        locationFab.setOnClickListener((v) -> onLocationClick());

        setupListeners();
        setupThumbList();
    }

    private void bindGridViews() {
        gridLayout = findViewById(R.id.sight_grid_layout);
        gridRecyclerView = findViewById(R.id.sight_grid_recycler_view);

        initThumbListener();
        setupGridView();
    }

    private void setupPlaces() {
        // Guarded so recreate() after a language switch does not initialize Places twice.
        if (!Places.isInitialized()) {
            Places.initialize(getApplicationContext(), getString(R.string.google_places_api_key));
        }

        Places.createClient(this);

        placesFragment =
                (AutocompleteSupportFragment)
                        getSupportFragmentManager().findFragmentById(R.id.autocomplete_fragment);

        // Only the id, name and coordinates are requested; moveToPlace uses just the coordinates.
        // The GEOCODE filter limits suggestions to geocoded results.
        List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);
        placesFragment.setPlaceFields(fields);
        placesFragment.setTypeFilter(TypeFilter.GEOCODE);

        placesFragment.setOnPlaceSelectedListener(
                new PlaceSelectionListener() {
                    @Override
                    public void onPlaceSelected(Place place) {
                        MainActivityMapView.this.onPlaceSelected(place);
                    }

                    // A cancelled search, such as the user closing the widget, shows nothing; any
                    // other status is toasted and logged.
                    @Override
                    public void onError(Status status) {
                        if (!status.isCanceled()) {
                            Toast.makeText(MainActivityMapView.this, "An error occurred: " + status, Toast.LENGTH_SHORT).show();
                            Timber.d("An error occurred: %s", status);
                        }
                    }
                });

        // Clearing empties the field, hides the button and drops the place marker and stored
        // place, then recomputes distances without the place. onLocationClick triggers it
        // programmatically.
        clearButton = placesFragment.getView().findViewById(R.id.places_autocomplete_clear_button);
        clearButton.setOnClickListener(
                (view) -> {
                    placesFragment.setText("");
                    clearButton.setVisibility(View.GONE);
                    clearSearch();
                });

        placesFragment.getView().setBackgroundColor(getResources().getColor(R.color.white_10));
        EditText inputTextField = placesFragment.getView().findViewById(R.id.places_autocomplete_search_input);
        // getDimension returns pixels, so the size is applied in COMPLEX_UNIT_PX to avoid scaling
        // it twice.
        inputTextField.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_subheading));
        inputTextField.setTextColor(Color.WHITE);
        inputTextField.setHintTextColor(getResources().getColor(R.color.white_80));
        inputTextField.setPadding(0, 0, 0, 0);

        AppCompatImageButton searchIcon = placesFragment.getView().findViewById(R.id.places_autocomplete_search_button);
        searchIcon.setColorFilter(Color.WHITE);
        clearButton.setColorFilter(Color.WHITE);
    }

    /**
     * Grid taps go to thumbClickListener and open the sight detail instead of selecting the sight
     * on the map. The column count comes from a resource.
     */
    private void setupGridView() {
        gridAdapter = new SightGridAdapter(thumbClickListener);

        GridLayoutManager manager =
                new GridLayoutManager(
                        getApplicationContext(), getResources().getInteger(R.integer.sight_grid_span_count), LinearLayoutManager.VERTICAL, false);
        gridRecyclerView.setLayoutManager(manager);
        gridRecyclerView.setHasFixedSize(true);
        gridRecyclerView.setAdapter(gridAdapter);
    }

    /**
     * Both lists are rebuilt from the same sightsManager.sights.
     */
    private void refreshSights() {
        updateThumbs();
        refreshGridSights();
    }

    /**
     * Skipped until a location is known. Distances are written into the sights, and a re-sort is
     * requested only under DISTANCE ordering; its result arrives through onSorted, which refreshes
     * the lists again.
     */
    private void refreshDistances(boolean refetch) {
        if (getSightsManager().locationHelper != null && getSightsManager().locationHelper.hasLocation()) {
            getSightsManager().locationHelper.computeDistances(getSightsManager().sights);
            updateThumbs();
            if (viewModel.getOrderBy().getValue() == SightComparator.SortOrder.DISTANCE) {
                getSightsManager().sortSights(refetch);
            }
        }
    }

    /**
     * While cards are expanded the list is not replaced. Clearing enabled marks it stale, and
     * onClusterItemClick and onCameraIdle rebuild it later.
     */
    private void updateThumbs() {
        if (sightMapViewModel.expanded) {
            sightMapViewModel.enabled = false;
        } else {
            updateThumbSights();
        }
    }

    /**
     * The adapter gets its own ArrayList, enabled marks the list current again, and the view model
     * receives the matching clusters.
     */
    private void updateThumbSights() {
        thumbAdapter.updateSights(new ArrayList<>(getSightsManager().sights));
        sightMapViewModel.enabled = true;
        sightMapViewModel.setClusters(getSightsManager().clusters);
        showThumbsOnboarding();
    }

    private void refreshGridSights() {
        gridAdapter.updateSights(new ArrayList<>(getSightsManager().sights));
    }

    private void initThumbListener() {
        thumbClickListener =
                new SightItemViewHolder.OnSightClickListener() {
                    @Override
                    public void onClick(Sight sight) {
                        openSight(sight);
                    }
                };
    }

    /**
     * Compares by reference, so an equal but distinct Sight object is still selected again.
     */
    private void selectSightIfChanged(Sight sight) {
        if (sight != sightMapViewModel.getSelectedPoint()) {
            selectSight(sight);
        }
    }

    /**
     * Sized for the EXPANDED layout, so the fitted bounds stay visible above the expanded cards.
     */
    private void animateToBounds(LatLngBounds bounds) {
        int padding = getResources().getDimensionPixelSize(R.dimen.map_padding_to_markers);
        Point size = MapLayoutUtils.computeMapSize(this, SightMapViewModel.ViewMode.EXPANDED);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, size.x, size.y, padding);
        animateCamera(cameraUpdate);
    }

    /**
     * Every tour change starts by clearing the selection. Without a tour, the filter is reapplied,
     * the route removed and sorting reset to distance; with one, the camera fits the tour and its
     * route is requested. Both cases then update the toolbar, the adapters' tour mode, the lists
     * and the markers.
     */
    public void observeSelectedTour() {
        viewModel
                .getSelectedTour()
                .observe(
                        this,
                        (selectedTour) -> {
                            clearSelection();
                            if (selectedTour == null) {
                                getSightsManager().setTour(null);
                                getSightsManager().reapplyFilter();
                                sightMapViewModel.clearRoute();
                                viewModel.setOrderBy(SightComparator.SortOrder.DISTANCE);
                            } else {
                                getSightsManager().setTour(selectedTour);
                                zoomToTour(selectedTour);
                                loadDirections();
                            }

                            updateToolbar();
                            gridAdapter.setTourMode(selectedTour != null);
                            thumbAdapter.setTourMode(selectedTour != null);
                            refreshSights();
                            rebuildMarkers();
                        });
    }

    /**
     * An empty cluster with a selected sight still applies that sight; an empty cluster without
     * one returns to the plain map. A non-empty cluster requires a selected point, because
     * applySight reads its id.
     */
    private void observeSelection() {
        sightMapViewModel
                .getSelectedClusters()
                .observe(
                        this,
                        (cluster) -> {
                            Sight sight = sightMapViewModel.getSelectedPoint();
                            if (cluster.getPoints().isEmpty()) {
                                if (sight != null) {
                                    applySight(sight);
                                } else {
                                    resetToMap();
                                }
                            } else {
                                applySight(sight);
                            }
                        });
    }

    /**
     * Returns false when sightListView.findViewHolderForAdapterPosition(0) yields null. The "shown" flag is written before
     * showing, so a successful call shows the prompt only once.
     */
    private boolean tryShowThumbsOnboarding() {
        RecyclerView.ViewHolder holder = sightListView.findViewHolderForAdapterPosition(0);
        if (holder != null) {
            getSettings().putBoolean("preferencesHasShownOnBoardingSightThumbs", true);
            String message = getString(getSelectedTour() != null ? R.string.onboarding_map_view_sight_thumbnails : R.string.onboarding_thumbs);

            thumbsOnboarding = GuideDialogs.buildInfoDialog(this, new GuideTarget(holder.itemView, message, Gravity.START), null);
            thumbsOnboarding.show();
            return true;
        }

        return false;
    }

    /**
     * Returns early if the prompt was already shown, the places prompt is up, the list is empty or
     * the mode is not MAP. If the first row is not laid out yet, it retries once on the next
     * global layout and then removes the listener, so it never retries more than once.
     */
    private void showThumbsOnboarding() {
        if (getSettings().getBoolean("preferencesHasShownOnBoardingSightThumbs", false)) {
            return;
        }

        // Wait until the places onboarding has been dismissed.
        if (placesOnboarding != null && placesOnboarding.isShowing()) {
            return;
        }

        if (thumbAdapter.getItemCount() == 0) {
            return;
        }

        if (!sightMapViewModel.isMap()) {
            return;
        }

        if (!tryShowThumbsOnboarding()) {
            sightListView
                    .getViewTreeObserver()
                    .addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    tryShowThumbsOnboarding();
                                    sightListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                            });
        }
    }

    /**
     * The flag is written before showing, so the prompt appears at most once. Its dismiss callback
     * chains to the thumbs prompt.
     */
    private void showPlacesOnboarding() {
        if (getSettings().getBoolean("preferencesHasShownOnBoardingPlaces", false)) {
            return;
        }

        getSettings().putBoolean("preferencesHasShownOnBoardingPlaces", true);
        placesOnboarding =
                GuideDialogs.buildInfoDialog(
                        this,
                        new GuideTarget(placesFragment.getView(), getString(R.string.onboarding_places_autocomplete), Gravity.BOTTOM),
                        (v) -> {
                            showThumbsOnboarding();
                        });
        placesOnboarding.show();
    }

    /**
     * A fling moves exactly one item from the current selection rather than by velocity. For
     * example, with current at 4 and velocityY at -900, the target is 3; with current at 0 and an
     * upward fling, the result of -1 is clamped to 0. Without vertical scrolling, next stays -1
     * and is clamped to 0.
     */
    private void setupThumbList() {
        snapHelper =
                new PagerSnapHelper() {
                    @Override
                    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
                        int current = thumbAdapter.indexOfSight(sightMapViewModel.getSelectedPoint().getId());
                        // -1 means the selected sight is not in the adapter, and it is returned as
                        // no snap target.
                        if (current == -1) {
                            return current;
                        }
                        int next = -1;
                        if (layoutManager.canScrollVertically()) {
                            if (velocityY < 0) {
                                next = current - 1;
                            } else {
                                next = current + 1;
                            }
                        }

                        // Clamps the target to at least 0 and at most layoutManager.getItemCount() - 1. It is
                        // stored in pendingIndex so the idle scroll state selects exactly this
                        // item.
                        next = Math.min(layoutManager.getItemCount() - 1, Math.max(next, 0));
                        pendingIndex = next;
                        return next;
                    }
                };

        thumbAdapter = new SightThumbAdapter(sightSelectListener, cardListener);

        // When scrolling goes idle, a pending fling target wins; otherwise, only after a drag, the
        // first fully visible item is selected.
        RecyclerView.OnScrollListener scrollListener =
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        // Only the paged (expanded) view type selects sights while scrolling.
                        if (1 == thumbAdapter.getItemViewType(0)) {
                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                if (pendingIndex != -1) {
                                    selectSight(thumbAdapter.getSight(pendingIndex));
                                    pendingIndex = -1;
                                } else if (userScrolling) {
                                    int index = ((LinearLayoutManager) sightListView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                                    Sight selected = thumbAdapter.getSight(index);
                                    selectSight(selected);
                                }
                            } else if (RecyclerView.SCROLL_STATE_DRAGGING == newState) {
                                userScrolling = true;
                            }
                        }
                    }
                };

        sightListView.addOnScrollListener(scrollListener);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        sightListView.setLayoutManager(layoutManager);
        sightListView.setHasFixedSize(false);
        sightListView.setAdapter(thumbAdapter);
    }

    /**
     * The filter icon is always refreshed, but lists and markers are rebuilt only when the filter
     * changed. The flag is then reset so the next call skips the rebuild.
     */
    @Override
    public void refreshTourData() {
        filterButton.setIcon(getSightsManager().filter.getLabel(this));
        if (getSightsManager().filterChanged) {
            refreshSights();
            rebuildMarkers();
            getSightsManager().filterChanged = false;
        }
    }

    @Override
    public void onLanguageSelected(String languageCode) {
        // The language in use, ignoring case, does nothing. A new one is stored and the
        // activity recreated to reload with it.
        if (getSettings().getLanguage().equalsIgnoreCase(languageCode)) {
            return;
        }

        // The selection is cleared and the list marked stale before recreate() rebuilds the
        // activity in the new language.
        getSettings().setLanguage(languageCode);
        clearSelection();
        sightMapViewModel.enabled = false;
        recreate();
    }

    /**
     * Without a tour, the places prompt comes first and chains to the thumbs prompt; with a tour,
     * the thumbs prompt is shown directly.
     */
    @Override
    public void openExplore() {
        if (getSelectedTour() == null) {
            showPlacesOnboarding();
        } else {
            showThumbsOnboarding();
        }
    }

    /**
     * The download indicator is refreshed for every result, but a dialog appears only on success
     * for a known tour. If that tour is already selected, only a single button is offered.
     * Otherwise launching either starts the broadcast screen through tourLauncher, for tours with
     * a guide and broadcast, or selects the tour directly.
     */
    @Override
    public void onFinished(int tourId, boolean success) {
        updateDownloadIndicator();

        if (success) {
            Tour tour = viewModel.getTourById(tourId);
            if (tour == null) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(tour.getTitle() + " - " + getString(R.string.tour_download_dialog_successful_title).toUpperCase());

            if (viewModel.getSelectedTourId() == tourId) {
                builder.setPositiveButton(R.string.intro_tutorial_skip_button_text, null);
            } else {
                builder.setMessage(R.string.tour_download_successful_message);
                builder.setPositiveButton(
                        R.string.tour_download_successful_launch_tour_button_text,
                        (dialog, which) -> {
                            if (tour.hasGuideAndBroadcast()) {
                                Intent launchIntent = TourAudioBroadcastActivity.createIntent(this, tour.getId());
                                tourLauncher.launch(launchIntent);
                            } else {
                                setSelectedTour(tour);
                            }
                        });
                builder.setNegativeButton(R.string.option_cancel, null);
            }

            builder.create().show();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A null message is replaced so the log line is always readable; nothing else reacts to
        // the failure.
        String errorMessage = connectionResult.getErrorMessage();
        if (errorMessage == null) {
            errorMessage = "GoogleApiClient connection error.";
        }
        Timber.d("onConnectionFailed(%s)", errorMessage);
    }

    /**
     * Runs once the map fragment is ready. It configures the map, wires clustering and registers
     * the LiveData observers, which need both googleMap and clusterManager.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;

        UiSettings uiSettings = googleMap.getUiSettings();
        // The map's own location button is off because locationFab provides that action.
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);
        googleMap.setIndoorEnabled(false);

        // Starts in normal mode; updateMapType switches to hybrid when zoomed far enough in.
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        enableMyLocation();

        clusterManager = new ClusterManager<>(this, googleMap);
        clusterManager.onCameraIdle();
        clusterManager.setOnClusterItemClickListener(
                (item) -> {
                    return onClusterItemClick(item);
                });

        // Returning true consumes the click, so only the zoom to the cluster's bounds happens.
        clusterManager.setOnClusterClickListener(
                (cluster) -> {
                    zoomToCluster(cluster.getItems());
                    return true;
                });

        clusterRenderer = new SightClusterRenderer(this, googleMap, clusterManager, this);
        clusterManager.setRenderer(clusterRenderer);
        // The cluster manager receives camera idle and marker clicks; through the renderer, this
        // activity's onCameraIdle is then called.
        googleMap.setOnCameraIdleListener(clusterManager);
        googleMap.setOnMarkerClickListener(clusterManager);
        googleMap.setOnCameraMoveStartedListener(this);

        observeSelection();
        observeViewMode();
        observeSelectedTour();

        // The build flavor decides the algorithm; the tunable one gets a threshold of 50.
        if (BuildFlavor.usesTunedClustering()) {
            TunableClusterAlgorithm<SightMarkerItem> algorithm = new TunableClusterAlgorithm<>();
            algorithm.threshold = 50;
            clusterManager.setAlgorithm(algorithm);
        } else {
            clusterManager.setAlgorithm(new DefaultClusterAlgorithm<>());
        }

        // The initial camera is set only without a tour, because a tour sets its own camera. Saved
        // bounds are restored with zero padding for the current mode's map size; without them,
        // some flavors fit all sights and the others leave the camera as it is.
        if (getSelectedTour() == null) {
            if (getSettings().getLastUserBounds() != null) {
                Point size = MapLayoutUtils.computeMapSize(this, sightMapViewModel.getMode().getValue());
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(getSettings().getLastUserBounds(), size.x, size.y, 0);
                googleMap.moveCamera(cu);
            } else if (BuildFlavor.showsAllSightsOnStart()) {
                zoomToSights(getSightsManager().copySights());
            }
        }
    }

    /**
     * The request code records two things: 300 and 302 for flavors that show all sights on start,
     * 301 and 303 for the others, and 300/301 when GPS is on against 302/303 when the GPS dialog
     * is needed. After the GPS settings, onActivityResult maps 302 to 300 and 303 to 301.
     */
    private void showLocationPrompt() {
        if (LocationHelper.isGpsEnabled(this)) {
            int requestCode = BuildFlavor.showsAllSightsOnStart() ? 300 : 301;
            ensureLocationPermission(requestCode);
        } else {
            int requestCode = BuildFlavor.showsAllSightsOnStart() ? 302 : 303;
            // No second dialog is built while one is already showing.
            if (gpsDialog == null || !gpsDialog.isShowing()) {
                gpsDialog = LocationHelper.buildGpsDialog(this, requestCode);
                gpsDialog.show();
            }
        }
    }

    /**
     * Only asks when the permission is missing; the code travels back to
     * onRequestPermissionsResult.
     */
    private void ensureLocationPermission(int requestCode) {
        if (!LocationHelper.hasLocationPermission(this)) {
            LocationHelper.requestLocationPermission(this, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // On a grant with a ready map, the location layer and updates start. Only 301 also moves
        // the camera, because flavors using 300 fit all sights instead. Denials are ignored.
        if (requestCode == 300 || requestCode == 301) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (googleMap != null) {
                    enableMyLocation();
                    startLocationUpdates();
                    if (requestCode == 301) {
                        moveToCurrentLocationOrDefault();
                    }
                }
            }
        }
    }

    private void enableMyLocation() {
        if (LocationHelper.hasLocationPermission(this)) {
            googleMap.setMyLocationEnabled(true);
        }
    }

    /**
     * The helper lives on the sights manager and is created lazily, so it is shared across
     * screens. Each update sets manualLocation and refreshes distances with a refetch. The fused
     * last location seeds it straight away if there is one. onResume calls this, and onStop stops
     * the updates.
     */
    private void startLocationUpdates() {
        if (getSightsManager().locationHelper == null) {
            getSightsManager().locationHelper = new LocationHelper();
        }

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        getSightsManager().locationHelper.start(
                locationManager,
                () -> {
                    getSightsManager().locationHelper.manualLocation = true;
                    refreshDistances(true);
                },
                this,
                60000L,
                10.0F);

        if (LocationHelper.hasLocationPermission(this)) {
            fusedLocationClient
                    .getLastLocation()
                    .addOnSuccessListener(
                            this,
                            loc -> {
                                if (loc != null) {
                                    getSightsManager().locationHelper.updateLocation(loc);
                                }
                            });
        }
    }

    /**
     * The result arrives asynchronously, so the tour check happens inside the callback and a tour
     * selected meanwhile keeps its camera. A null last location falls back to a fixed coordinate.
     */
    private void moveToCurrentLocationOrDefault() {
        if (LocationHelper.hasLocationPermission(this)) {
            fusedLocationClient
                    .getLastLocation()
                    .addOnSuccessListener(
                            this,
                            (loc) -> {
                                if (getSelectedTour() != null) {
                                    return;
                                }
                                if (loc != null) {
                                    moveCameraTo(loc, currentZoom());
                                } else {
                                    LatLng defaultLocation = new LatLng(47.993741, 7.848737);
                                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLocation, currentZoom()));
                                }
                            });
        } else {
            LocationHelper.requestLocationPermission(this, 301);
        }
    }

    /**
     * Also feeds the found location into the location helper. A null location leaves the camera
     * where it is.
     */
    private void moveToLastLocation() {
        if (LocationHelper.hasLocationPermission(this)) {
            fusedLocationClient
                    .getLastLocation()
                    .addOnSuccessListener(
                            this,
                            location -> {
                                if (location != null) {
                                    getSightsManager().locationHelper.updateLocation(location);
                                    moveCameraTo(location, currentZoom());
                                }
                            });
        } else {
            LocationHelper.requestLocationPermission(this, 301);
        }
    }

    private void moveCameraTo(Location location, float zoom) {
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom);
        animateCamera(cu);
    }

    /**
     * Falls back to 12 while no user bounds are saved. For example, with bounds saved and the
     * camera at 15.3, it keeps 15.3.
     */
    private float currentZoom() {
        float zoom = googleMap.getCameraPosition().zoom;
        return getSettings().getLastUserBounds() == null ? 12.0F : zoom;
    }

    private void zoomToMarker(SightMarkerItem marker) {
        // Zoom 17 stays below the hybrid threshold of 18 in updateMapType, so focusing a marker
        // keeps the normal map.
        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 17.0F);
        animateCamera(cu);
    }

    private void zoomToCluster(Collection<SightMarkerItem> markers) {
        animateToBounds(MapLayoutUtils.boundsOfMarkers(markers));
    }

    /**
     * If the marker is drawn inside a rendered cluster, it zooms to the marker when
     * clusterMarkers.getMarkers() has more than one entry, otherwise to that cluster's items. With
     * no cluster it only pans when clusterMarkers.getMarkers() is empty.
     */
    private void focusMarker(SightMarkerItem marker) {
        MarkerManager.Collection clusterMarkers = clusterManager.getClusterMarkerCollection();
        Cluster<SightMarkerItem> cluster = clusterRenderer.findCluster(marker);
        if (cluster != null) {
            if (clusterMarkers.getMarkers().size() > 1) {
                zoomToMarker(marker);
            } else {
                zoomToCluster(cluster.getItems());
            }
        } else if (clusterMarkers.getMarkers().isEmpty()) {
            animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        } else {
            zoomToMarker(marker);
        }
    }

    /**
     * Empty input returns early so no bounds are built from zero points.
     */
    private void zoomToSights(List<Sight> sights) {
        if (sights.isEmpty()) {
            return;
        }
        animateToBounds(MapLayoutUtils.boundsOfSights(sights));
    }

    private void zoomToTour(Tour tour) {
        // A missing tour or a tour without sights leaves the camera unchanged.
        if (tour == null || tour.getSights().size() < 1) {
            return;
        }
        animateToBounds(MapLayoutUtils.boundsOfSights(tour.getSights()));
    }

    private void clearSearch() {
        sightMapViewModel.removePlaceMarker();
        getSightsManager().clearPlace();
        refreshDistances(false);
    }

    /**
     * A 400 ms animation with no callback, skipped before the map is ready.
     */
    private void animateCamera(CameraUpdate cameraUpdate) {
        if (googleMap != null) {
            googleMap.animateCamera(cameraUpdate, 400, null);
        }
    }

    /**
     * A route needs at least two sights. The old route is cleared first, and the loader reports
     * back through onResults because it gets this activity as its callback.
     */
    private void loadDirections() {
        Tour tour = getSelectedTour();
        if (tour.getSights().size() < 2) {
            return;
        }

        sightMapViewModel.clearRoute();
        new DirectionsLoader(getApplicationContext(), this, getSightsManager(), tour);
    }

    /**
     * A stale thumb list is rebuilt first so the selection can be found in the adapter. The view
     * model's return value tells the cluster manager whether the click was consumed.
     */
    private boolean onClusterItemClick(SightMarkerItem marker) {
        if (!sightMapViewModel.enabled) {
            updateThumbSights();
        }
        return sightMapViewModel.onMarkerClick(getSightsManager(), marker, clusterManager.getMarkerCollection());
    }

    private void clearOverlayPolygon() {
        sightMapViewModel.removePolygon();
    }

    /**
     * The extended bounds become the stored query region, so later idle events inside it skip
     * fetching. Both regions go to the loader, and the results arrive in onSights.
     */
    private void queryBounds(LatLngBounds visibleBounds) {
        LatLngBounds extBounds = MapUtils.extendBounds(visibleBounds);
        sightMapViewModel.setQueryBounds(extBounds);
        fetchSightsIn(visibleBounds, extBounds);
    }

    private void fetchSightsIn(LatLngBounds bounds, LatLngBounds extBounds) {
        loadingView.setVisibility(View.VISIBLE);
        getSightsManager().loadSights(bounds, extBounds);
    }

    /**
     * The cluster items and the sight-to-marker map are cleared together and refilled with one
     * item per SightCluster. cluster() then redraws them. Nothing happens before the map is ready.
     */
    private void rebuildMarkers() {
        if (googleMap == null) {
            return;
        }

        clusterManager.clearItems();
        getSightsManager().markers.clear();
        int size = getSightsManager().clusters.size();
        for (int i = 0; i < size; i++) {
            SightCluster cluster = getSightsManager().clusters.get(i);
            addClusterMarker(cluster);
        }

        clusterManager.cluster();
    }

    /**
     * Needs a non-empty cluster for the title, and a selected cluster value that is not null.
     * Every point id maps to the same item; for example, a cluster holding ids 7 and 9 has both
     * keys pointing to one marker, which lets applySight find it by sight id.
     */
    private void addClusterMarker(SightCluster cluster) {
        ArrayList<Sight> sights = cluster.getPoints();
        Sight firstPoint = sights.get(0);
        String title = firstPoint.displayTitleFor(this, getSightsManager());
        SightMarkerItem marker = new SightMarkerItem(title, cluster.getPosition(), cluster.getPoints().size(), this);
        SightCluster selected = sightMapViewModel.getSelectedClusters().getValue();
        SightMarkerItem selectedMarker = sightMapViewModel.getSelectedMarker();
        // Reuse the selected marker if this cluster contains the selected sight.
        for (int i = 0; i < selected.getPoints().size(); i++) {
            if (selectedMarker != null && cluster.containsPointId(selected.getPoints().get(i).getId())) {
                marker = selectedMarker;
                break;
            }
        }

        clusterManager.addItem(marker);
        for (int i = 0; i < cluster.getPoints().size(); i++) {
            getSightsManager().markers.put(cluster.getPoints().get(i).getId(), marker);
        }
    }

    private void onLocationClick() {
        // The search is cleared first, removing the place marker, before the camera moves to the
        // device.
        if (clearButton != null) {
            clearButton.performClick();
        }

        if (LocationHelper.isGpsEnabled(this)) {
            moveToLastLocation();
        } else {
            if (gpsDialog == null || !gpsDialog.isShowing()) {
                // With GPS off, code 303 later leads to a permission request with 301, which moves
                // the camera.
                gpsDialog = LocationHelper.buildGpsDialog(this, 303);
                gpsDialog.show();
            }
        }
    }

    /**
     * MAP hides an open grid (hideGrid restores the list and button when its animation ends) or
     * just shows the grid button, detaches snapping and uses view type 0. EXPANDED attaches page
     * snapping and view type 1, which the scroll listener treats as the selecting mode. GRID
     * delegates to showGrid.
     */
    private void observeViewMode() {
        sightMapViewModel
                .getMode()
                .observe(
                        this,
                        (mode) -> {
                            if (SightMapViewModel.ViewMode.MAP == mode) {
                                if (gridLayout.getVisibility() == View.VISIBLE) {
                                    hideGrid();
                                } else {
                                    openGridButton.setVisibility(View.VISIBLE);
                                }
                                snapHelper.attachToRecyclerView(null);
                                thumbAdapter.setViewType(0);
                                locationFab.show();
                            } else if (SightMapViewModel.ViewMode.GRID == mode) {
                                showGrid();
                            } else if (SightMapViewModel.ViewMode.EXPANDED == mode) {
                                openGridButton.setVisibility(View.GONE);
                                snapHelper.attachToRecyclerView(sightListView);
                                thumbAdapter.setViewType(1);
                                locationFab.hide();
                            }
                        });
    }

    @Override
    public void onBackPressed() {
        // Back steps out of the grid or the expanded cards first; only in map mode does the
        // activity handle back as usual.
        if (sightMapViewModel.getMode().getValue() == SightMapViewModel.ViewMode.GRID) {
            sightMapViewModel.setMode(SightMapViewModel.ViewMode.MAP);
        } else if (sightMapViewModel.getMode().getValue() == SightMapViewModel.ViewMode.EXPANDED) {
            clearSelection();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Bounds are saved only above the minimum zoom, so a fully zoomed-out view is never stored. A
     * region outside the stored query bounds triggers a fetch. Inside them, the sights manager
     * narrows its set locally and lists and markers are rebuilt only when the visible set changed
     * or the list went stale in map mode. For example, a small pan inside the extended bounds
     * causes no fetch.
     */
    @Override
    public void onCameraIdle() {
        sightMapViewModel.setCameraMoving(false);
        updateMapType();

        LatLngBounds visibleBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        boolean changedBounds = googleMap.getCameraPosition().zoom > googleMap.getMinZoomLevel();
        if (changedBounds) {
            getSettings().setLastUserBounds(visibleBounds);
        }

        if (getSettings().getLastUserBounds() != null) {
            boolean withinQueryBounds = sightMapViewModel.getQueryBounds() != null
                    && MapUtils.containsBounds(sightMapViewModel.getQueryBounds(), visibleBounds);
            if (!withinQueryBounds) {
                queryBounds(visibleBounds);
            } else {
                boolean refresh = false;
                if (sightMapViewModel.isMap() && !sightMapViewModel.enabled) {
                    refresh = true;
                }

                if (getSightsManager().updateVisible(visibleBounds) || refresh) {
                    getSightsManager().reapplyFilter();
                    refreshDistances(false);
                    refreshSights();
                    rebuildMarkers();
                }
            }
        }

        // Finishes the expansion that applySight deferred until the camera stopped.
        if (pendingExpand && sightMapViewModel.getSelectedPoint() != null) {
            sightMapViewModel.setMode(SightMapViewModel.ViewMode.EXPANDED);
            scrollToSight(sightMapViewModel.getSelectedPoint());
        }
    }

    /**
     * Acts only on transitions: for example, zoom 18.0 with the policy allowing it switches to
     * hybrid and adds the overlay, while 17.9 switches back and removes it. Idles at an unchanged
     * type do nothing.
     */
    private void updateMapType() {
        float zoom = googleMap.getCameraPosition().zoom;
        boolean shouldUseHybridType =
                zoom >= 18.0F && SatelliteMapPolicy.isAllowed(getApplicationContext());

        if (shouldUseHybridType) {
            if (GoogleMap.MAP_TYPE_NORMAL == googleMap.getMapType()) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                addPolygonOverlay();
            }
        } else if (GoogleMap.MAP_TYPE_HYBRID == googleMap.getMapType()) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            clearOverlayPolygon();
        }
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Only user gestures mark the camera as moving; programmatic animations do not.
        // onCameraIdle clears the flag.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            sightMapViewModel.setCameraMoving(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 200 clears the selection. 202 applies a picked tour and connects its broadcast, then
        // shows the onboarding whatever the result. 203 reselects the sight returned from the
        // detail screen. A RESULT_OK result is assumed to carry data.
        switch (requestCode) {
            case 200:
                clearSelection();
                break;
            case 202:
                if (resultCode == Activity.RESULT_OK) {
                    Tour selectedTour = (Tour) data.getSerializableExtra("tour");
                    setSelectedTour(selectedTour);
                    onTourSelected(selectedTour, data);
                }
                openExplore();
                break;
            case 203:
                if (resultCode == Activity.RESULT_OK) {
                    selectSightIfChanged((Sight) data.getSerializableExtra("currentSight"));
                }
                break;
            // Returning from the GPS settings: ask for the location permission next.
            case 302:
                ensureLocationPermission(300);
                break;
            case 303:
                ensureLocationPermission(301);
                break;
        }
    }

    /**
     * Receives the tour from the broadcast screen and connects the broadcast role when one was
     * returned.
     */
    private void handleTourResult(Intent data) {
        Tour tour = (Tour) data.getSerializableExtra("tour");
        BroadcastRole role = (BroadcastRole) data.getSerializableExtra("broadcastChannelConfig");
        setSelectedTour(tour);
        if (role != null) {
            role.connect(getBroadcastClient());
        }
    }

    /**
     * A null tour is passed straight to the superclass. Only tours with a guide and broadcast
     * connect a returned role.
     */
    private void onTourSelected(Tour selectedTour, Intent data) {
        if (selectedTour == null) {
            super.setSelectedTour(null);
        } else if (selectedTour.hasGuideAndBroadcast()) {
            BroadcastRole role = (BroadcastRole) data.getSerializableExtra("broadcastChannelConfig");
            if (role != null) {
                role.connect(getBroadcastClient());
            }
        }
    }

    /**
     * A factor of exactly 1.0 means a card fills the list, so the list scrolls plainly, smoothly
     * if the user started it. Otherwise middle items are offset by half the free space; for
     * example, height 1200 with factor 0.5 gives 1200 × 0.5 × 0.5 = 300 px. The first and last
     * items scroll plainly, and the adapter marks the expanded card.
     */
    private void scrollToSight(Sight sight) {
        int position = thumbAdapter.indexOfSight(sight.getId());
        float freeSpaceFactor = DisplayUtils.getFloatDimen(this, R.dimen.sight_thumb_expanded_display_height_factor);
        if (Float.compare(freeSpaceFactor, 1.0f) == 0) {
            if (userScrolling) {
                sightListView.smoothScrollToPosition(position);
            } else {
                sightListView.scrollToPosition(position);
            }
        } else {
            boolean isFirstItem = position == 0;
            boolean isLastItem = position == (thumbAdapter.getItemCount() - 1);

            if (isFirstItem || isLastItem) {
                sightListView.scrollToPosition(position);
            } else {
                int offset = (int) (sightListView.getHeight() * freeSpaceFactor * 0.5f);
                ((LinearLayoutManager) sightListView.getLayoutManager()).scrollToPositionWithOffset(position, offset);
            }

            thumbAdapter.setExpandedPosition(position);
        }

        // Both flags are consumed here, which is why applySight sets pendingExpand after this
        // call.
        userScrolling = false;
        pendingExpand = false;
    }

    /**
     * A user-triggered dismissal, such as opening the grid, resets the shown flag so the prompt
     * can return, for example after hideGrid. Selecting a sight passes false, which counts the
     * prompt as seen.
     */
    private void dismissThumbsOnboarding(boolean userTriggered) {
        if (thumbsOnboarding != null) {
            if (thumbsOnboarding.isShowing()) {
                thumbsOnboarding.dismiss();

                if (userTriggered) {
                    getSettings().putBoolean("preferencesHasShownOnBoardingSightThumbs", false);
                }
            }
        }
    }

    /**
     * The marker collection lets the view model update marker state along with the selection.
     */
    private void selectSight(Sight sight) {
        if (clusterManager != null) {
            sightMapViewModel.select(getSightsManager(), sight, clusterManager.getMarkerCollection());
        }
    }

    private void clearSelection() {
        if (clusterManager != null) {
            sightMapViewModel.deselect(clusterManager.getMarkerCollection());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content layout is inflated into the stub before initUi looks up its views.
        ViewStub stub = findViewById(R.id.layout_view_stub);
        stub.setLayoutResource(R.layout.activity_main_content);
        stub.inflate();

        sightMapViewModel = new ViewModelProvider(this).get(SightMapViewModel.class);

        initUi();
        initMap();
        initLocationClient();
        setupSightsListener();

        // Setup order: UI, asynchronous map, location client and sights listener, then the
        // superclass opens its initial screen.
        super.openInitialScreen();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every start, so turning GPS or the permission on while away is picked up.
        showLocationPrompt();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startLocationUpdates();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with startLocationUpdates in onResume.
        if (getSightsManager().locationHelper != null) {
            getSightsManager().locationHelper.stopUpdates();
        }
    }

    private void showGrid() {
        // Opening the grid counts as a user dismissal, so the thumbs prompt can appear again
        // later.
        dismissThumbsOnboarding(true);
        gridLayout.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.open_grid_view);
        gridLayout.startAnimation(animation);
        // INVISIBLE, not GONE, keeps the list's layout while the grid covers it.
        sightListView.setVisibility(View.INVISIBLE);
        openGridButton.setVisibility(View.INVISIBLE);
    }

    private void hideGrid() {
        // Visibility changes wait until the animation ends, so the grid stays drawn while it
        // closes.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.close_grid_view);
        animation.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        sightListView.setVisibility(View.VISIBLE);
                        openGridButton.setVisibility(View.VISIBLE);
                        gridLayout.setVisibility(View.GONE);
                        showThumbsOnboarding();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
        gridLayout.startAnimation(animation);
    }

    private void openSight(Sight sight) {
        // Grid mode passes the grid's cluster for the sight; the other modes pass the selected
        // cluster.
        super.openSightDetail(sight, sightMapViewModel.isGrid() ? sightMapViewModel.getGridCluster(sight) : sightMapViewModel.getSelectedClusters().getValue(), thumbAdapter, sightMapViewModel.isGrid());
    }

    private void openNavigation(Sight sight) {
        Intent intent = createSightDetailIntent(sight, sightMapViewModel.getSelectedClusters().getValue(), thumbAdapter);
        intent.putExtra("startNavigation", true);
        intent.putExtra("backPressLeadsToMainActivity", true);

        // Request 203 makes onActivityResult reselect the sight the detail screen returns.
        startActivityForResult(intent, 203);

        overridePendingTransition(R.animator.activity_slide_in_from_right, R.animator.activity_stay);
    }

    /**
     * Registered on the sights manager and kept in the inherited sightsListener field. onSights
     * rebuilds lists and markers, while onSorted refreshes only the lists because sorting leaves
     * marker positions unchanged. An empty error reason shows no snackbar but still hides the
     * loading view.
     */
    public void setupSightsListener() {
        sightsListener = new SightsManager.SightsListener() {
            @Override
            public void onSights(List<Sight> sights) {
                refreshSights();
                rebuildMarkers();
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onSorted() {
                refreshSights();
            }

            @Override
            public void onError(String reason) {
                if (!reason.isEmpty()) {
                    String text = "Serverfehler: " + reason;
                    showSnackbar(mainLayout, text);
                }
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onCancel() {
                String text = getString(R.string.alert_no_internet);
                showSnackbar(mainLayout, text);
                loadingView.setVisibility(View.GONE);
            }
        };

        getSightsManager().setListener(sightsListener);
    }

    private void onPlaceSelected(Place place) {
        SelectedPlace selectedPlace = new SelectedPlace(place);
        selectPlace(selectedPlace);
    }

    /**
     * Does nothing in map mode. The mode is set before computeMapSize so the camera is fitted to
     * the MAP layout. Saved user bounds must exist here.
     */
    private void resetToMap() {
        if (sightMapViewModel.getMode().getValue() == SightMapViewModel.ViewMode.MAP) {
            return;
        }

        clearOverlayPolygon();
        sightMapViewModel.setMode(SightMapViewModel.ViewMode.MAP);
        Point size = MapLayoutUtils.computeMapSize(this, sightMapViewModel.getMode().getValue());
        LatLngBounds bounds = getSettings().getLastUserBounds();
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, size.x, size.y, 0);
        googleMap.moveCamera(cu);
    }

    /**
     * Clears the selection and any previous place marker, so at most one place marker exists.
     */
    public void selectPlace(SelectedPlace selectedPlace) {
        clearSelection();
        sightMapViewModel.removePlaceMarker();
        moveToPlace(selectedPlace);
    }

    private void moveToPlace(SelectedPlace selectedPlace) {
        // The place is stored on the sights manager and the camera zooms to 12 with the map's
        // default animation, not the 400 ms helper.
        getSightsManager().setSelection(selectedPlace);
        addMarker(selectedPlace.getLatLng());

        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(selectedPlace.getLatLng(), 12.0F);
        googleMap.animateCamera(cu);
    }

    private void addMarker(LatLng latLng) {
        Marker marker = googleMap.addMarker(
                new MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_mark_location_32dp))
        );
        sightMapViewModel.setPlaceMarker(marker);
    }

    /**
     * Ignored before the map is ready. The line width is 3 dp converted to pixels, and the accent
     * color is used.
     */
    @Override
    public void onResults(List<JSONObject> routes) {
        if (googleMap == null) {
            return;
        }

        float width = getResources().getDimensionPixelSize(R.dimen.three_dp);
        int color = ContextCompat.getColor(this, R.color.colorAccent);

        sightMapViewModel.drawRoutes(googleMap, routes, color, width);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }
}
