/*
 * Shows each tour as a card in a grid, inflating the grid item layout for every row whatever the
 * view type. Binding runs the base tour item binding first and then the card holder's author and
 * travel binding. The tour list, its changes and the filter listener come from TourListAdapter.
 */
package com.quadatec.futurehistory.ui.views.tourlist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.content.Tour;
import com.quadatec.futurehistory.ui.fragments.FilterListener;

import java.util.List;

/**
 * Adapter to build a grid of tours.
 */
public class TourGridAdapter extends TourListAdapter {

  public TourGridAdapter(List<Tour> tours, FilterListener listener) {
    super(tours, listener);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
    super.onBindViewHolder(viewHolder, i);
    final Tour tour = getTours().get(i);
    TourCardViewHolder holder = (TourCardViewHolder) viewHolder;
    holder.bind(tour);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.view_tour_card_grid_item, parent, false);
    return new TourCardViewHolder(v);
  }
}
