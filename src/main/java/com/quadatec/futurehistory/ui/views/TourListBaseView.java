/*
 * Shared logic for tour list views that inflate their layout into themselves. bindViews, bindTitle
 * and setTours must run in that order, because setTours uses the views found by bindViews and the
 * title stored by bindTitle. setTours either shows the empty message or builds an adapter and a
 * linear layout manager for the given orientation. The adapter gets this view as its listener, so
 * tour selections and filter changes pass through here to the listener given to
 * setOnTourClickListener.
 */
package com.quadatec.futurehistory.ui.views;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.content.Tour;
import com.quadatec.futurehistory.ui.fragments.FilterListener;
import com.quadatec.futurehistory.ui.views.tourlist.TourCardAdapter;
import com.quadatec.futurehistory.ui.views.tourlist.TourListAdapter;
import com.quadatec.futurehistory.ui.views.tourlist.TourListItemAdapter;

import java.util.List;

public abstract class TourListBaseView extends LinearLayout implements FilterListener, FilterListener.FilterChangeListener {

	/**
	 * Set only when bindTitle gets a non-null title; the card adapter receives it as its subtitle.
	 */
	private CharSequence title;
	private TextView titleView;
	private TextView emptyView;
	private RecyclerView recyclerView;
	/**
	 * Stays null until setTours gets a non-empty list, so callers must check it before use.
	 */
	private TourListAdapter tourAdapter;
	private FilterListener tourClickListener;

	public TourListBaseView(Context context) {
		super(context);
	}

	private void hideEmptyView() {
		emptyView.setVisibility(View.GONE);
	}

	private void showEmptyView() {
		emptyView.setVisibility(View.VISIBLE);
	}

	public void bindViews(View mainView) {
		recyclerView = mainView.findViewById(R.id.tourListRecyclerView);
		emptyView = mainView.findViewById(R.id.noToursAvailableTextView);
	}

	public void bindTitle(View mainView, CharSequence title) {
		titleView = mainView.findViewById(R.id.tourCategoryTitle);
		if (title != null) {
			this.title = title;
			// For example, "Museums" is shown as "Museums:".
			titleView.setText(title + ":");
		} else {
			titleView.setVisibility(View.GONE);
		}
	}

	public void setTours(List<Tour> tours, int orientation) {
		// An empty list leaves both the adapter and the layout manager unset.
		if (tours.isEmpty()) {
			//just show empty message
			showEmptyView();
		} else {
			hideEmptyView();
			// VERTICAL gives row items with dividers; any other value gives cards.
			if (orientation == RecyclerView.VERTICAL) {
				tourAdapter = new TourListItemAdapter(tours, this);
				recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), RecyclerView.VERTICAL));
			} else {
				tourAdapter = new TourCardAdapter(tours, this);
				tourAdapter.setSubtitle(title);
				((TourCardAdapter) tourAdapter).limitItems();
			}
			recyclerView.setAdapter(tourAdapter);
			LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
			layoutManager.setOrientation(orientation);
			recyclerView.setLayoutManager(layoutManager);
		}
	}

	public TourListAdapter getTourAdapter() {
		return tourAdapter;
	}

	@Override
	public void onTourSelected(Tour tour) {
		// The listener must be set before the first selection; this method only forwards the tour.
		tourClickListener.onTourSelected(tour);
	}

	public void setOnTourClickListener(FilterListener tourClickListener) {
		this.tourClickListener = tourClickListener;
	}

	/**
	 * The stored listener is cast, so it must also implement FilterChangeListener.
	 */
	@Override
	public void onFilterChanged(List<Integer> tourIds, CharSequence title) {
		((FilterListener.FilterChangeListener) tourClickListener).onFilterChanged(tourIds, title);
	}
}
