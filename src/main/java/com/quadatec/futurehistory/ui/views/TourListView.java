package com.quadatec.futurehistory.ui.views;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.content.Tour;

import java.util.List;

public class TourListView extends TourListBaseView {

	public TourListView(Context context, CharSequence title, List<Tour> tours) {
		super(context);
		initialize(title, tours);
	}

	void initialize(CharSequence title, List<Tour> tours) {
		View mainView = inflate(getContext(), R.layout.view_tour_list, this);
		bindViews(mainView);
		bindTitle(mainView, title);
		setTours(tours, RecyclerView.VERTICAL);
	}

	/**
	 * Sends the progress value as a change payload for one row. Tour ids not in the list are
	 * ignored, as is every id while the list is empty (it has no adapter then).
	 */
	public void updateTourProgress(int tourId, float progress) {
		if (getTourAdapter() == null) {
			return;
		}
		int itemIndex = getTourAdapter().indexOfTour(tourId);
		if (itemIndex != -1) {
			getTourAdapter().notifyItemChanged(itemIndex, progress);
		}
	}

}
