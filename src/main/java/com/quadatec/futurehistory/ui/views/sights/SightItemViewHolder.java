/*
 * A tap anywhere on the cell goes to the listener with the sight the holder has at tap time, so a
 * rebound cell reports its new sight; with none, the tap is ignored.
 */
package com.quadatec.futurehistory.ui.views.sights;

import android.view.View;

import com.quadatec.futurehistory.content.Sight;

/**
 * A cell of the sight grid: a tap opens the sight.
 */
public class SightItemViewHolder extends BaseSightViewHolder {

  public interface OnSightClickListener {
    void onClick(Sight sight);
  }

  public SightItemViewHolder(View view, OnSightClickListener listener) {
    super(view);
    view.setOnClickListener(v -> {
      if (sight != null) {
        listener.onClick(sight);
      }
    });
  }
}
