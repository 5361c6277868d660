package com.quadatec.futurehistory.ui.views.sights;

import android.view.View;

import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.content.Sight;

/**
 * A map thumbnail: a tap selects its sight. Disabled sights are shown under a dimming overlay.
 */
public class SightSelectionController extends BaseSightViewHolder {

  public interface OnSelectListener {
    void onSelect(Sight sight);
  }

  private final View overlayView;

  public SightSelectionController(View view, OnSelectListener listener) {
    super(view);
    overlayView = view.findViewById(R.id.sight_thumb_overlay_view);
    view.setOnClickListener(v -> {
      if (sight != null) {
        listener.onSelect(sight);
      }
    });
  }

  @Override
  public void refresh() {
    super.refresh();
    if (sight != null && overlayView != null) {
      overlayView.setVisibility(sight.isEnabled() ? View.GONE : View.VISIBLE);
    }
  }
}
