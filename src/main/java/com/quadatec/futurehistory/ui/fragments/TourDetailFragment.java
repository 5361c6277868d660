/*
 * Shows one tour's details, attributes, author image and action buttons, and passes the user's
 * choices to a TourDetailListener host. The tour id and whether the tour is the selected one come
 * from the arguments built by createArguments, and the tour is looked up in a TourViewModel
 * created in onCreate from the injected factory. onViewCreated builds all the views in order and
 * then runs checkDownloadPrompt; refresh repeats that check along with the title and button
 * updates. While resumed it listens to local download broadcasts, forwarding progress to the
 * adapter and offering to launch the tour after a successful download.
 */
package com.quadatec.futurehistory.ui.fragments;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestOptions;
import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.data.TourPurchaseManager;
import com.quadatec.futurehistory.data2.AppPreferences;
import com.quadatec.futurehistory.content.Tour;
import com.quadatec.futurehistory.download.DownloadLauncher;
import com.quadatec.futurehistory.download.ProgressReceiver;
import com.quadatec.futurehistory.support.BuildFlavor;
import com.quadatec.futurehistory.support.PlaceholdersKt;
import com.quadatec.futurehistory.support.RequestHeaders;
import com.quadatec.futurehistory.ui.activities.TourListActivity;
import com.quadatec.futurehistory.ui.views.tourlist.TourDetailAdapter;
import com.quadatec.futurehistory.viewmodel.TourViewModel;
import com.quadatec.futurehistory.viewmodel.TourViewModelFactory;
import com.google.android.material.button.MaterialButton;

public class TourDetailFragment extends Fragment implements ProgressReceiver.ProgressListener, TourDetailAdapter.DownloadStarter {
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private Tour tour;
    private TourDetailAdapter tourDetailAdapter;
    private TourViewModel tourViewModel;
    /**
     * Injected through the constructor and used in onCreate to build the fragment-scoped
     * TourViewModel.
     */
    private final TourViewModelFactory viewModelFactory;
    private final AppPreferences userSession;
    /**
     * Reports back to this fragment through onProgress and onFinished, but only between onResume
     * and onPause, when it is registered.
     */
    private final ProgressReceiver downloadReceiver = new ProgressReceiver(this);
    private boolean isTourSelected;
    private MaterialButton startButton;
    private MaterialButton continueButton;
    private MaterialButton endButton;
    private MaterialButton purchaseButton;
    /**
     * Set in onAttach only when the host implements TourDetailListener; otherwise it stays null,
     * and every button and checkDownloadPrompt call it.
     */
    private TourDetailListener listener;

    public TourDetailFragment(TourViewModelFactory viewModelFactory, AppPreferences userSession) {
        this.viewModelFactory = viewModelFactory;
        this.userSession = userSession;
    }

    /**
     * Does nothing once the main tutorial is finished. Before that, a purchased self-guided tour
     * makes the host close this detail through onTourDetailClosed.
     */
    private void checkDownloadPrompt() {
        if (userSession.hasFinishedMainTutorial()) {
            return;
        }

        if (tour.isPurchased(TourPurchaseManager.INSTANCE) && tour.isSelfGuided()) {
            listener.onTourDetailClosed();
        }
    }

    public interface TourDetailListener {
        void onTourChosen(Tour tour);

        void onTourEnded();

        void startPurchase(Tour tour);

        void onTourConfirmed(Tour tour);

        void onTourDetailClosed();
    }

    /**
     * The keys are the ones onViewCreated reads; a missing tourId there becomes -1 and a missing
     * flag becomes false.
     */
    public static Bundle createArguments(int tourId, boolean isTourSelected) {
        Bundle arguments = new Bundle();
        arguments.putInt("tourId", tourId);
        arguments.putBoolean("isTourSelected", isTourSelected);
        return arguments;
    }

    /**
     * setupHeader binds the recycler view that setupAdapter needs, and setupButtons binds the
     * buttons that updateButtons shows or hides, so this order must be kept.
     */
    private void setupViews(View view) {
        setupHeader(view);
        setupAdapter();
        setupButtons(view);
        updateTitle();
        setupAttributes(view);
        updateButtons();
    }

    private void setupButtons(View view) {
        startButton = view.findViewById(R.id.startTourButton);
        startButton.setOnClickListener(v -> launchTour());

        continueButton = view.findViewById(R.id.continueTourButton);
        continueButton.setOnClickListener(v -> listener.onTourConfirmed(tour));

        endButton = view.findViewById(R.id.endTourButton);
        endButton.setOnClickListener(v -> listener.onTourEnded());

        purchaseButton = view.findViewById(R.id.purchaseButton);
        purchaseButton.setOnClickListener(v -> listener.startPurchase(tour));
    }

    private void setupAdapter() {
        // When detached, no adapter is created and tourDetailAdapter stays unset.
        if (getActivity() == null) {
            return;
        }

        tourDetailAdapter = new TourDetailAdapter(tour, this);
        recyclerView.setAdapter(tourDetailAdapter);
    }

    private void setupHeader(View view) {
        recyclerView = view.findViewById(R.id.tour_detail_recycler_view);
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        swipeRefresh = view.findViewById(R.id.tour_detail_swipe_refresh);
        // Pull-to-refresh is disabled and any spinner is cleared.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setRefreshing(false);

        ImageView authorImage = view.findViewById(R.id.tour_author_image_view);
        // An empty picture URL hides the image and drops any earlier drawable; otherwise the image
        // is loaded through Glide and cropped to a circle.
        if (!tour.getUserPictureUrl().isEmpty()) {
            authorImage.setVisibility(View.VISIBLE);
            GlideUrl glideUrl = RequestHeaders.createGlideUrl(tour.getUserPictureUrl());
            Glide.with(this).load(glideUrl)
                    .apply(new RequestOptions().transform(new com.bumptech.glide.load.resource.bitmap.CircleCrop()))
                    .into(authorImage);
        } else {
            authorImage.setVisibility(View.GONE);
            authorImage.setImageDrawable(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tour_detail, container, false);
        ((TourListActivity) getActivity()).initializeToolbar(view);
        return view;
    }

    private void launchTour() {
        listener.onTourChosen(tour);
    }

    private void updateTravelModeIcons(LinearLayout attributeBar) {
        ImageView travelModeByFootIcon = attributeBar.findViewById(R.id.tourTravelModeByFootIcon);
        ImageView travelModeByBikeIcon = attributeBar.findViewById(R.id.tourTravelModeByBikeIcon);

        // Only non-main flavors show a travel-mode icon, and this code only makes icons visible,
        // so in other cases both keep their layout visibility.
        if (!BuildFlavor.isMainFlavor()) {
            if (tour.getTravelMode() == Tour.TravelMode.BY_FOOT) {
                travelModeByFootIcon.setVisibility(View.VISIBLE);
            } else if (tour.getTravelMode() == Tour.TravelMode.BY_BIKE) {
                travelModeByBikeIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateTitle() {
        if (getActivity() == null) {
            return;
        }

        String title;
        // A paid tour not yet purchased shows its price in the title.
        if (tour.isAccessible(TourPurchaseManager.INSTANCE)) {
            title = tour.getTitle();
        } else {
            title = getActivity().getString(R.string.tour_detail_title, tour.getTitle(), tourViewModel.getPrice(tour));
        }
        getActivity().setTitle(f.a.a.a.a(title));
    }

    private void setupAttributes(View view) {
        LinearLayout attributeBar = view.findViewById(R.id.tourAttributesBar);
        bindDuration(attributeBar);
        bindDistanceToStart(attributeBar);
        bindDistance(attributeBar);
        updateTravelModeIcons(attributeBar);
        bindAuthor(attributeBar);
    }

    /**
     * Only the user name is bound; the container is looked up but left as the layout defines it.
     */
    private void bindAuthor(LinearLayout attributeBar) {
        TextView tourAuthor = attributeBar.findViewById(R.id.tourAuthor);
        LinearLayout tourAuthorContainer = attributeBar.findViewById(R.id.tourAuthorContainer);
        tourAuthor.setText(tour.getUserName());
    }

    /**
     * A selected tour shows continue, plus end unless the flavor hides it. Otherwise it shows
     * start if free or purchased, or purchase with the price if not.
     */
    private void updateButtons() {
        if (isTourSelected) {
            purchaseButton.setVisibility(View.GONE);
            startButton.setVisibility(View.GONE);
            continueButton.setVisibility(View.VISIBLE);
            // The end button is hidden when the application runs as a single-tour app.
            if (((TourListActivity) getActivity()).getFutureHistoryApplication().isSingleTourApp()) {
                endButton.setVisibility(View.GONE);
            } else {
                endButton.setVisibility(View.VISIBLE);
            }
        } else {
            endButton.setVisibility(View.GONE);
            continueButton.setVisibility(View.GONE);
            if (tour.isAccessible(TourPurchaseManager.INSTANCE)) {
                purchaseButton.setVisibility(View.GONE);
                startButton.setVisibility(View.VISIBLE);
            } else {
                purchaseButton.setVisibility(View.VISIBLE);
                startButton.setVisibility(View.GONE);
                // The button text includes the price that the view model gives for this tour.
                purchaseButton.setText(getString(R.string.tour_detail_purchase_tour, tourViewModel.getPrice(tour)));
            }
        }
    }

    private void bindDistance(LinearLayout attributeBar) {
        TextView distanceText = attributeBar.findViewById(R.id.tourDistance);
        distanceText.setText(getString(R.string.tour_detail_tour_distance, tour.getLengthText(getContext())));
    }

    private void bindDistanceToStart(LinearLayout attributeBar) {
        TextView distanceText = attributeBar.findViewById(R.id.tourDistanceFromLocationToTourStart);
        distanceText.setText(getString(R.string.tour_detail_distance_to_tour_start, tour.getDistanceText(getContext())));
    }

    private void bindDuration(LinearLayout attributeBar) {
        TextView durationText = attributeBar.findViewById(R.id.tourDurationTime);
        LinearLayout container = attributeBar.findViewById(R.id.tourDurationTimeContainer);
        // The main flavor hides the whole duration row instead of filling in its text.
        if (BuildFlavor.isMainFlavor()) {
            container.setVisibility(View.GONE);
        } else {
            durationText.setText(getString(R.string.tour_detail_tour_duration, tour.getDurationText(getContext())));
        }
    }

    @Override
    public void onProgress(int tourId, float progress) {
        // Progress for any tour id is passed on with the host activity, so the adapter can decide
        // which row it concerns.
        tourDetailAdapter.onDownloadProgress((TourListActivity) getActivity(), tourId, progress);
    }

    @Override
    public void start(Context context) {
        // Called by the adapter to download this fragment's tour.
        new DownloadLauncher().downloadTour(context, tour, true);
    }

    @Override
    public void onFinished(int tourId, boolean success) {
        // The row is marked complete at 1 whatever the outcome; the dialog appears only when the
        // id resolves to a tour and the download succeeded.
        tourDetailAdapter.onDownloadProgress((TourListActivity) getActivity(), tourId, 1f);

        Tour tour = tourViewModel.getTourById(tourId);
        if (tour != null && success) {
            String successText = tour.getTitle() + " - " + getActivity().getString(R.string.tour_download_dialog_successful_title).toUpperCase();

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(successText)
                    .setPositiveButton(R.string.tour_download_successful_launch_tour_button_text, (dialog, which) -> launchTour()
                    )
                    .setMessage(R.string.tour_download_successful_message)
                    .setNegativeButton(R.string.option_cancel, null).create().show();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof TourDetailListener) {
            listener = (TourDetailListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment through ViewModelProvider, so the same view model is returned
        // across configuration changes.
        tourViewModel = new ViewModelProvider(this, viewModelFactory).get(TourViewModel.class);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int tourId = getArguments().getInt("tourId", -1);
        // The tour must be loaded before setupViews, which reads it throughout.
        tour = tourViewModel.getTourById(tourId);
        isTourSelected = getArguments().getBoolean("isTourSelected", false);

        PlaceholdersKt.noopCleanup();
        setupViews(view);
        checkDownloadPrompt();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering here and unregistering in onPause means download broadcasts are handled only
        // while the fragment is resumed.
        IntentFilter intentFilter = new IntentFilter("com.quadatec.futurehistory.service.download");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(downloadReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(downloadReceiver);
    }

    /**
     * Recomputes what depends on purchase state and tutorial progress; isTourSelected is not
     * re-read, so the selected or unselected button set stays as it was when the view was created.
     */
    public void refresh() {
        if (getActivity() == null) {
            return;
        }

        checkDownloadPrompt();
        updateTitle();
        updateButtons();
    }
}
