/*
 * Card holder that adds open, navigate, close and neighbour buttons to the base sight holder and
 * forwards them to a Listener given at construction. The click handlers read the inherited sight
 * field, so they act on whichever sight was bound last and do nothing before the first bind.
 * refresh adds the neighbour chevrons to the base title and number.
 */
package com.quadatec.futurehistory.ui.views.sights;

import android.view.View;

import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.content.Sight;

/**
 * An expanded sight card beside the map: open, navigate, close, and step to the previous or next
 * sight. Only the expanded (selected) card shows its buttons.
 */
public class SightCardViewHolder extends BaseSightViewHolder {

  public interface Listener {
    void onOpen(Sight sight);

    void onPrevious();

    void onNext();

    void onClose();

    void onNavigate(Sight sight);
  }

  private final View buttonsContainer;
  private final View previousButton;
  private final View nextButton;

  public SightCardViewHolder(View view, Listener listener) {
    super(view);
    buttonsContainer = view.findViewById(R.id.thumb_frame_layout);
    previousButton = view.findViewById(R.id.sight_chevron_previous);
    nextButton = view.findViewById(R.id.sight_chevron_next);

    view.findViewById(R.id.thumb_button_fullscreen).setOnClickListener(v -> {
      if (sight != null) {
        listener.onOpen(sight);
      }
    });
    imageView.setOnClickListener(v -> {
      if (sight != null) {
        listener.onOpen(sight);
      }
    });
    view.findViewById(R.id.thumb_button_navigate).setOnClickListener(v -> {
      if (sight != null) {
        listener.onNavigate(sight);
      }
    });
    // Close, previous and next need no sight, so they work even before a bind.
    view.findViewById(R.id.thumb_button_close).setOnClickListener(v -> listener.onClose());
    previousButton.setOnClickListener(v -> listener.onPrevious());
    nextButton.setOnClickListener(v -> listener.onNext());
  }

  @Override
  public void refresh() {
    super.refresh();
    if (sight != null) {
      // SightThumbAdapter.updateThumbPositions stores the neighbour flags with
      // setDownloadState(hasPrevious, hasNext); they read back as isPaused / isDownloading.
      previousButton.setVisibility(sight.isPaused() ? View.VISIBLE : View.INVISIBLE);
      // INVISIBLE rather than GONE keeps the chevrons' space, so the card layout does not shift.
      nextButton.setVisibility(sight.isDownloading() ? View.VISIBLE : View.INVISIBLE);
    }
  }

  public void setExpanded(boolean expanded) {
    buttonsContainer.setVisibility(expanded ? View.VISIBLE : View.GONE);
    // The item's activated state is set as well, so state-list drawables can mark the expanded
    // card.
    itemView.setActivated(expanded);
  }
}
