package com.quadatec.futurehistory.ui.views.sights;

import android.view.View;

import com.quadatec.futurehistory.content.Sight;

/**
 * A map thumbnail: a tap selects its sight.
 */
public class SightSelectionController extends BaseSightViewHolder {

  public interface OnSelectListener {
    void onSelect(Sight sight);
  }

  public SightSelectionController(View view, OnSelectListener listener) {
    super(view);
    view.setOnClickListener(v -> {
      if (sight != null) {
        listener.onSelect(sight);
      }
    });
  }
}
