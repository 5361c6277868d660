/*
 * Shows sights in a grid, inflating each row from the grid item layout into a holder that reports
 * clicks to the listener given at construction. Each row receives its adapter index as its
 * selection position only while selection is enabled, and -1 otherwise. updateSights copies the
 * new list into the base adapter and then redraws every row.
 */
package com.quadatec.futurehistory.ui.views.tourlist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.content.Sight;
import com.quadatec.futurehistory.ui.views.sights.BaseSightViewHolder;
import com.quadatec.futurehistory.ui.views.sights.SightItemViewHolder;

import java.util.List;

public class SightGridAdapter extends BaseSightAdapter {

  private final SightItemViewHolder.OnSightClickListener listener;

  public SightGridAdapter(SightItemViewHolder.OnSightClickListener listener) {
    this.listener = listener;
  }

  @Override
  public void onBindViewHolder(BaseSightViewHolder holder, int i) {
    holder.bind(getSight(i), isSelectionEnabled() ? i : -1);
  }

  @Override
  public SightItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.sight_grid_item_view, parent, false);
    return new SightItemViewHolder(v, listener);
  }

  /**
   * The base setter only copies the list, so the notify call here is what makes the grid show the
   * new sights.
   */
  public void updateSights(List<Sight> sights) {
    super.setSights(sights);
    notifyDataSetChanged();
  }

}
