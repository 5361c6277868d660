/*
 * Builds the main tour screen as a vertical stack of tour sections and reacts to download progress
 * broadcasts. onCreate starts loading with the last stored user bounds. The results come back
 * through LiveData, which onViewCreated observes; on success the title is updated, the sections
 * are rebuilt and the host is told. The build flavor decides the sections: the main flavor shows
 * nearby tours, partner tours and a "more" list that receives download progress, and other flavors
 * show two category rows plus a button that finishes the activity. The download receiver is active
 * only between onResume and onPause, and the host only between onAttach and onDetach.
 */
package com.quadatec.futurehistory.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.data2.AppPreferences;
import com.quadatec.futurehistory.content.Tour;
import com.quadatec.futurehistory.download.ProgressReceiver;
import com.quadatec.futurehistory.repository.Result;
import com.quadatec.futurehistory.support.BuildFlavor;
import com.quadatec.futurehistory.ui.activities.TourListActivity;
import com.quadatec.futurehistory.ui.views.TourHorizontalCardsView;
import com.quadatec.futurehistory.ui.views.TourListBaseView;
import com.quadatec.futurehistory.ui.views.TourListView;
import com.quadatec.futurehistory.ui.views.tourlist.TourListAdapter;
import com.quadatec.futurehistory.viewmodel.TourViewModel;
import com.quadatec.futurehistory.viewmodel.TourViewModelFactory;

import java.util.List;

public class TourListFragment extends Fragment implements FilterListener, FilterListener.FilterChangeListener, ProgressReceiver.ProgressListener {

    private final TourViewModelFactory factory;
    private final AppPreferences repository;
    /**
     * Null when the context is not a TourListHost, and again after onDetach; most callbacks check
     * for that.
     */
    private TourListHost host;
    private TourViewModel viewModel;
    private LinearLayout container;
    /**
     * Assigned only by addMoreSection, which runs only in the main flavor, so in other flavors it
     * stays null and progress updates are ignored.
     */
    private TourListView moreSection;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Built with this fragment as its listener, so received broadcasts end up in onProgress and
     * onFinished.
     */
    private final ProgressReceiver downloadReceiver = new ProgressReceiver(this);

    public TourListFragment(TourViewModelFactory factory, AppPreferences repository) {
        this.factory = factory;
        this.repository = repository;
    }

    /**
     * Category rows come first, then a button that finishes the activity.
     */
    private void addCategorySections() {
        // Category 1
        addSection(viewModel.getToursByCategory(Tour.Category.CATEGORY_0), getString(R.string.tour_list_tour_category_name_0));

        // Category 2
        addSection(viewModel.getToursByCategory(Tour.Category.CATEGORY_1), getString(R.string.tour_list_tour_category_name_1));

        // Button
        View discoverImageButtonView = View.inflate(getContext(), R.layout.view_tour_list_discover_image_button, null);
        View discoverImageButton = discoverImageButtonView.findViewById(R.id.tourListDiscoverImageButton);
        discoverImageButton.setOnClickListener(v -> getActivity().finish());
        container.addView(discoverImageButtonView);
    }

    /**
     * The order of these calls is the top-to-bottom order on screen.
     */
    private void addDefaultSections() {
        addSection(viewModel.getBoundedTours(), getString(R.string.tour_list_tours_close_by));
        addSection(viewModel.getAllTours(), getString(R.string.tour_list_tours_of_partners));
        addMoreSection(viewModel.getMapTours());
    }

    /**
     * Taps in each row come back to onTourSelected.
     */
    private void addSection(List<Tour> tours, String sectionHeader) {
        TourListBaseView horizontalView = new TourHorizontalCardsView(getContext(), sectionHeader, tours);
        horizontalView.setOnTourClickListener(this);
        container.addView(horizontalView);
    }

    /**
     * The view is kept in a field so download progress can reach its rows later.
     */
    private void addMoreSection(List<Tour> tours) {
        String sectionHeader = getString(R.string.tour_list_tours_more);
        moreSection = new TourListView(getContext(), sectionHeader, tours);
        moreSection.setOnTourClickListener(this);
        container.addView(moreSection);
    }

    private void bindViews(View rootView) {
        container = rootView.findViewById(R.id.tourlist_container);
        refreshLayout = rootView.findViewById(R.id.tourlist_swipe_refresh);
        // Pull-to-refresh is turned off; the layout is only ever reset to not refreshing.
        refreshLayout.setRefreshing(false);
        refreshLayout.setEnabled(false);
    }

    private void observeTours() {
        // Bound to the view lifecycle, so the observer stops when the view is destroyed and is
        // added again by the next onViewCreated. Every branch stops the refresh indicator, but
        // only Success redraws; Empty and Failure keep the current sections.
        viewModel.getToursLiveData().observe(getViewLifecycleOwner(), result -> {
            if (result instanceof Result.Empty) {
                refreshLayout.setRefreshing(false);
            }
            else if (result instanceof Result.Success) {
                refreshLayout.setRefreshing(false);
                updateTitle();
                rebuildSections();
                // Called after the rebuild, so the host sees the new sections.
                host.onToursUpdated();
            }
            else if (result instanceof Result.Failure) {
                refreshLayout.setRefreshing(false);
            }
        });
    }

    private void notifyTourSelected(Tour tour) {
        if (host != null) {
            host.onTourSelected(tour);
        }
    }

    /**
     * Main flavor: the title is the prefix, " | " and a plural phrase for the count of bounded
     * tours, so a count of 3 uses the plural form for 3 with the number filled in. Other flavors
     * show the tours label, " - " and the app name.
     */
    private void updateTitle() {
        if (BuildFlavor.isMainFlavor()) {
            int totalTourCount = viewModel.getBoundedTours().size();
            String formattedNumOfTours = getResources().getQuantityString(R.plurals.plural_tour, totalTourCount, totalTourCount);
            String actionBarTitle = getString(R.string.tour_list_title_prefix) + " | " + formattedNumOfTours;

            getActivity().setTitle(f.a.a.a.a(actionBarTitle));
        } else {
            String actionBarTitle = getString(R.string.tour_list_tours) + " - " + getString(R.string.app_name);
            getActivity().setTitle(actionBarTitle);
        }
    }

    /**
     * Progress goes only to the "more" section; onFinished sends 1 on the same scale to show
     * completion.
     */
    @Override
    public void onProgress(int tourId, float progress) {
        if (moreSection != null) {
            moreSection.updateTourProgress(tourId, progress);
        }
    }

    @Override
    public void onFinished(int tourId, boolean successful) {
        // The row is set to full progress even when the download failed.
        onProgress(tourId, 1);

        // The dialog appears only if the tour can be found and the download succeeded.
        Tour tour = viewModel.getTourById(tourId);

        if (tour != null && successful) {
            // The tour title followed by the success title in upper case, using the default
            // locale.
            String dialogTitle = tour.getTitle() + " - " + getString(R.string.tour_download_dialog_successful_title).toUpperCase();

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(dialogTitle);
            builder.setMessage(R.string.tour_download_successful_message);

            builder.setPositiveButton(R.string.tour_download_successful_launch_tour_button_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The selection is sent first and the host is then told that the tour was
                    // chosen.
                    notifyTourSelected(tour);
                    host.onTourChosen(tour);
                }
            });

            // A null listener means Cancel only dismisses the dialog.
            builder.setNegativeButton(R.string.option_cancel, null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof TourListHost) {
            host = (TourListHost) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel = new ViewModelProvider(this, factory).get(TourViewModel.class);
        // Loading starts once for each fragment creation, with the bounds stored in preferences;
        // the results arrive through observeTours.
        viewModel.loadTours(repository.getLastUserBounds());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tour_list, container, false);
        bindViews(rootView);
        ((TourListActivity) getActivity()).initializeToolbar(rootView);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so broadcasts sent while the fragment is
        // paused are not received.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action string must match the one the download broadcasts use.
        IntentFilter intentFilter = new IntentFilter("com.quadatec.futurehistory.service.download");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(downloadReceiver, intentFilter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        observeTours();
    }

    /**
     * Public, so it can be called while detached; the getContext check covers that, and clearing
     * the container first keeps sections from being added twice.
     */
    public void rebuildSections() {
        if (getContext() == null) {
            return;
        }

        container.removeAllViews();
        if (BuildFlavor.isMainFlavor()) {
            addDefaultSections();
        } else {
            addCategorySections();
        }
    }

    /**
     * Rebinds the rows showing this tour in every section (after a purchase, so the row shows the
     * new state). Sections without it, or without an adapter yet, are left alone.
     */
    public void updateTour(Tour tour) {
        if (tour == null || container == null) {
            return;
        }
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            // Children that are not sections, such as the discover button, are skipped by the
            // instanceof check.
            if (child instanceof TourListBaseView && ((TourListBaseView) child).getTourAdapter() != null) {
                TourListAdapter adapter = ((TourListBaseView) child).getTourAdapter();
                int position = adapter.indexOfTour(tour.getId());
                if (position != -1) {
                    adapter.notifyItemChanged(position);
                }
            }
        }
    }

    /**
     * Goes through the same null-checked path as taps in the rows.
     */
    public void selectTour(Tour tour) {
        notifyTourSelected(tour);
    }

    @Override
    public void onTourSelected(Tour tour) {
        if (host != null) {
            host.onTourSelected(tour);
        }
    }

    @Override
    public void onFilterChanged(List<Integer> tourIds, CharSequence title) {
        // The host must also implement FilterChangeListener, because TourListHost itself extends
        // only FilterListener.
        if (host != null) {
            ((FilterChangeListener) host).onFilterChanged(tourIds, title);
        }
    }

    /**
     * The contract the attaching activity implements to receive selections, choices and update
     * notices.
     */
    public interface TourListHost extends FilterListener {
        void onTourChosen(Tour tour);

        void onToursUpdated();
    }
}
