/*
 * Keeps its own copy of the tours shown by the subclass adapters and tells the RecyclerView about
 * each change. Subclasses create the holders, and the base binding casts each one to
 * TourItemViewHolder and passes it the filter listener. Tours are matched by id: addTour skips
 * duplicates, and indexOfTour and removeTour look tours up by id. The subtitle is stored for the
 * placeholder click in TourCardAdapter.
 */
package com.quadatec.futurehistory.ui.views.tourlist;

import androidx.recyclerview.widget.RecyclerView;

import com.quadatec.futurehistory.content.Tour;
import com.quadatec.futurehistory.ui.fragments.FilterListener;

import java.util.ArrayList;
import java.util.List;

public abstract class TourListAdapter
    extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private final ArrayList<Tour> tours = new ArrayList<>();
  private final FilterListener listener;

  /**
   * Stays empty until setSubtitle is called.
   */
  private CharSequence subtitle = "";

  TourListAdapter(List<Tour> tours, FilterListener listener) {
    this.tours.clear();
    this.tours.addAll(tours);
    this.listener = listener;
  }

  /**
   * Adds a single tour.
   *
   * @param tour The tour to add.
   */
  public void addTour(Tour tour) {
    // Only add to the list, if the tour does not yet exist.
    for (Tour t : tours) {
      if (t.getId() == tour.getId()) {
        return;
      }
    }
    tours.add(tour);
    // New tours go to the end, so the inserted index is size - 1.
    notifyItemInserted(tours.size() - 1);
  }

  public int indexOfTour(int tourId) {
    for (int i = 0; i < tours.size(); ++i) {
      if (tours.get(i).getId() == tourId) {
        return i;
      }
    }
    return -1;
  }

  public FilterListener getListener() {
    return listener;
  }

  public CharSequence getSubtitle() {
    return subtitle;
  }

  public List<Tour> getTours() {
    return tours;
  }

  public void removeTour(int id) {
    int idx = indexOfTour(id);
    // The id must be in the list: indexOfTour returns -1 for an unknown id, and removing at -1
    // throws.
    tours.remove(idx);
    notifyItemRemoved(idx);
    if (getItemCount() > 0) {
      // Rebinds the rows from the removed index onward so they pick up their shifted positions.
      notifyItemRangeChanged(idx, getItemCount());
    }
  }

  public void setTours(List<Tour> tours) {
    this.tours.clear();
    this.tours.addAll(tours);
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return tours.size();
  }

  public void setSubtitle(CharSequence subtitle) {
    this.subtitle = subtitle;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
    final Tour tour = tours.get(i);
    TourItemViewHolder holder = (TourItemViewHolder) viewHolder;
    holder.bind(tour, listener);
  }

}
