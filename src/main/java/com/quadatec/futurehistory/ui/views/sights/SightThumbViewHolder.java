/*
 * Uses the same tap wiring as the grid cell but reports a selection: the sight field is read when
 * the tap happens, and a thumbnail with no sight ignores it.
 */
package com.quadatec.futurehistory.ui.views.sights;

import android.view.View;

import com.quadatec.futurehistory.content.Sight;

/**
 * A map thumbnail: a tap selects its sight.
 */
public class SightThumbViewHolder extends BaseSightViewHolder {

  public interface OnSelectListener {
    void onSelect(Sight sight);
  }

  public SightThumbViewHolder(View view, OnSelectListener listener) {
    super(view);
    view.setOnClickListener(v -> {
      if (sight != null) {
        listener.onSelect(sight);
      }
    });
  }
}
