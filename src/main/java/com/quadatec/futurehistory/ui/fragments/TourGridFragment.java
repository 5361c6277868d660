/*
 * Shows a grid of the tours whose ids arrive in the fragment arguments, and passes taps on them to
 * the hosting context. newInstance builds only the argument Bundle, so the caller must attach it
 * with setArguments before the fragment is created. The order of calls matters: onCreate gets the
 * view model from the injected factory, onCreateView sets the toolbar and the category title, and
 * onViewCreated then lays out the grid and fills its adapter through the view model.
 */
package com.quadatec.futurehistory.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.content.Tour;
import com.quadatec.futurehistory.ui.activities.TourListActivity;
import com.quadatec.futurehistory.ui.views.tourlist.TourGridAdapter;
import com.quadatec.futurehistory.viewmodel.TourViewModel;
import com.quadatec.futurehistory.viewmodel.TourViewModelFactory;

import java.util.ArrayList;
import java.util.List;

public class TourGridFragment extends Fragment implements FilterListener {

    /**
     * Set only when the attaching context implements FilterListener; otherwise it stays null.
     */
    private FilterListener listener;
    private TourGridAdapter adapter;
    private TourViewModel viewModel;

    private TourViewModelFactory factory;

    public TourGridFragment(TourViewModelFactory factory) {
        this.factory = factory;
    }

    /**
     * The keys written here must match the ones getCategoryTitle and loadTours read back.
     */
    public static Bundle newInstance(ArrayList<Integer> tourIds, CharSequence title) {
        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList("tourIds", tourIds);
        bundle.putCharSequence("tourCategoryTitle", title);
        return bundle;
    }

    private CharSequence getCategoryTitle() {
        return getArguments().getCharSequence("tourCategoryTitle");
    }

    /**
     * Needs viewModel, so it must run after onCreate; the ids are passed through exactly as stored
     * in the arguments.
     */
    private List<Tour> loadTours() {
        ArrayList<Integer> tourIds = getArguments().getIntegerArrayList("tourIds");
        return viewModel.getToursByIds(tourIds);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FilterListener) {
            this.listener = (FilterListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to this fragment, so the same TourViewModel instance is returned while the
        // fragment is alive, including across configuration changes.
        viewModel = new ViewModelProvider(this, factory).get(TourViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tour_grid, container, false);
        ((TourListActivity) getActivity()).initializeToolbar(rootView);

        // The title is set on the activity, so whichever fragment creates its view last decides
        // the visible title.
        getActivity().setTitle(getCategoryTitle());

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView toursGridRecyclerView = view.findViewById(R.id.toursGridRecyclerView);
        // The span count comes from a resource, so it can differ per configuration without any
        // code change.
        int columnCount = getResources().getInteger(R.integer.tour_grid_span_count);
        toursGridRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columnCount));

        // The adapter reports taps to this fragment, which relays them through onTourSelected.
        adapter = new TourGridAdapter(loadTours(), this);
        toursGridRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onTourSelected(Tour tour) {
        listener.onTourSelected(tour);
    }
}
