/*
 * Shows tours as cards. After limitItems, the list is capped at seven rows: the first six are tour
 * cards and the seventh is a placeholder that, when clicked, passes the ids of all tours and the
 * current subtitle to the filter listener. Without the limit, every row is a tour card and the
 * count comes from the base adapter. Card rows are bound first by the base binding and then by the
 * card holder's own bind.
 */
package com.quadatec.futurehistory.ui.views.tourlist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.content.Tour;
import com.quadatec.futurehistory.ui.fragments.FilterListener;

import java.util.ArrayList;
import java.util.List;

public class TourCardAdapter extends TourListAdapter {

  private boolean limited = false;

  public TourCardAdapter(List<Tour> tours, FilterListener listener) {
    super(tours, listener);
  }

  /**
   * When limit is set to true, we should show at most 7 items.
   */
  private int visibleCount() {
    // For example, 10 tours give 7 rows (positions 0 to 5 are cards and 6 is the placeholder),
    // while 4 tours give 4 rows, all cards, because every position is below 6.
    return Math.min(super.getTours().size(), 7);
  }

  @Override
  public int getItemCount() {
    if (limited) {
      return visibleCount();
    }
    return super.getItemCount();
  }

  @Override
  public int getItemViewType(int position) {
    if (limited) {
      // show at most 6 tours and then the item to open a list of more tours
      if (position < 6) {
        return 0;
      }
      return 1;
    }
    return 0;
  }

  /**
   * Show at most 6 tours and then an item to open a tour list.
   */
  public void limitItems() {
    // No notify call is made here, so rows already on screen change only when the adapter is next
    // refreshed.
    limited = true;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
    if (viewHolder.getItemViewType() == 0) {
      super.onBindViewHolder(viewHolder, i);
      final Tour tour = getTours().get(i);
      TourCardViewHolder holder = (TourCardViewHolder) viewHolder;
      holder.bind(tour);
    } else {
      PlaceholderViewHolder holder = (PlaceholderViewHolder) viewHolder;
      // The placeholder receives the whole tour list, including the six tours already shown.
      holder.bindOpenListener(getTours(), getListener());
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (viewType == 0) {
      View v = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.view_tour_card_item, parent, false);
      return new TourCardViewHolder(v);
    } else {
      View v = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.view_tour_card_item_placeholder, parent, false);
      return new PlaceholderViewHolder(v);
    }
  }

  class PlaceholderViewHolder extends RecyclerView.ViewHolder {

    PlaceholderViewHolder(View view) {
      super(view);
    }

    void bindOpenListener(List<Tour> tours, FilterListener listener) {
      List<Integer> ids = new ArrayList<>();
      for (Tour tour : tours) {
        ids.add(tour.getId());
      }
      // The ids are fixed when the row is bound, but the subtitle is read at click time. The
      // listener is cast to FilterChangeListener, so the listener passed to the constructor must
      // implement it for the click to work.
      itemView.setOnClickListener(
          v -> ((FilterListener.FilterChangeListener) listener)
              .onFilterChanged(ids, getSubtitle()));
    }
  }
}
