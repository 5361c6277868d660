/*
 * Displays the sights either as small thumbnails or as expanded cards, with one view type shared
 * by every row and switched through setViewType, which rebinds the whole list. Thumbnail rows
 * report selection to one listener and card rows report to the expand listener. Card sizes come
 * from the display width and the parent's height. updateSights copies the list, sets each sight's
 * download state from its place in the list and redraws. setExpandedPosition then marks at most
 * one card as expanded.
 */
package com.quadatec.futurehistory.ui.views.tourlist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.content.Sight;
import com.quadatec.futurehistory.support.DisplayUtils;
import com.quadatec.futurehistory.ui.views.sights.BaseSightViewHolder;
import com.quadatec.futurehistory.ui.views.sights.SightCardViewHolder;
import com.quadatec.futurehistory.ui.views.sights.SightThumbViewHolder;

import java.util.List;

public class SightThumbAdapter extends BaseSightAdapter {

  private static final int VIEW_TYPE_THUMB = 0;
  private static final int VIEW_TYPE_EXPANDED = 1;

  private final SightThumbViewHolder.OnSelectListener listener;
  private final SightCardViewHolder.Listener expandListener;

  /**
   * getItemViewType returns this for every position, so all rows change type together.
   */
  private int viewType = VIEW_TYPE_THUMB;

  /**
   * Index of the card drawn expanded, or NO_POSITION when none is.
   */
  private int selectedPosition = RecyclerView.NO_POSITION;

  public SightThumbAdapter(SightThumbViewHolder.OnSelectListener listener,
      SightCardViewHolder.Listener expandListener) {
    this.listener = listener;
    this.expandListener = expandListener;
  }

  /**
   * Gets the layout parameters for the expanded card.
   *
   * @param parent The parent view.
   * @param view The card view itself.
   * @return The layout params.
   */
  private ViewGroup.LayoutParams computeExpandedLayoutParams(ViewGroup parent, View view) {
    // The width is a share of the full display width in pixels and the height a share of the
    // parent's current height, truncated by the int cast; for example, 1080 px and a factor of 0.8
    // give 864 px.
    ViewGroup.LayoutParams params = view.getLayoutParams();
    int width = DisplayUtils.getDisplayMetrics(view.getContext()).widthPixels;
    float widthFactor = DisplayUtils.getFloatDimen(view.getContext(),
        R.dimen.sight_thumb_expanded_display_width_factor);
    float heightFactor = DisplayUtils.getFloatDimen(view.getContext(),
        R.dimen.sight_thumb_expanded_display_height_factor);
    params.width = (int) (width * widthFactor);
    params.height = (int) (parent.getHeight() * heightFactor);
    return params;
  }

  /**
   * Sets two flags per sight from its neighbours: the first flag is false only for the first sight
   * and the second is false only for the last. So a single sight gets (false, false), the first of
   * several gets (false, true), the last gets (true, false) and inner ones get (true, true).
   */
  private void updateThumbPositions() {
    if (getSights().isEmpty()) {
      return;
    }
    int count = getItemCount();
    if (count == 1) {
      getSight(0).setDownloadState(false, false);
    } else {
      getSight(0).setDownloadState(false, true);
      getSight(count - 1).setDownloadState(true, false);
      // Writes index i - 1, so it covers only inner indices 1 to count - 2; with 4 sights it sets
      // indices 1 and 2, and with 2 sights it does not run.
      for (int i = 2; i < count; ++i) {
        getSight(i - 1).setDownloadState(true, true);
      }
    }
  }

  @Override
  public int getItemViewType(int position) {
    return viewType;
  }

  @Override
  public void onBindViewHolder(BaseSightViewHolder holder, int i) {
    // A holder must match both the view type and the expected class before it is bound; any other
    // holder is left unbound.
    if (holder.getItemViewType() == VIEW_TYPE_THUMB) {
      if (holder instanceof SightThumbViewHolder) {
        // Thumbnails never carry a selection position, and refresh runs after bind so it works on
        // the new sight.
        holder.bind(getSight(i), RecyclerView.NO_POSITION);
        holder.refresh();
      }
    } else if (holder.getItemViewType() == VIEW_TYPE_EXPANDED) {
      if (holder instanceof SightCardViewHolder) {
        holder.bind(getSight(i),
            isSelectionEnabled() ? i : RecyclerView.NO_POSITION);
        // Only the row at selectedPosition is expanded, and every other card is bound collapsed,
        // so a recycled card does not keep an old expanded state.
        boolean expanded = i == selectedPosition;
        ((SightCardViewHolder) holder).setExpanded(expanded);
      }
    }
  }

  @Override
  public BaseSightViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (viewType == VIEW_TYPE_THUMB) {
      View v = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.sight_thumb_view, parent, false);
      return new SightThumbViewHolder(v, listener);
    } else if (viewType == VIEW_TYPE_EXPANDED) {
      View v = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.sight_thumb_expanded_view, parent, false);
      v.setLayoutParams(computeExpandedLayoutParams(parent, v));
      return new SightCardViewHolder(v, expandListener);
    } else {
      // Fires when setViewType was given a value other than the two constants, because
      // onCreateViewHolder receives that value as the view type.
      throw new RuntimeException("The view type has to VIEW_TYPE_THUMB or VIEW_TYPE_EXPANDED.");
    }
  }

  public void updateSights(List<Sight> sights) {
    super.setSights(sights);
    // Download states are set before the notify call, so the rows rebound by it see the new flags.
    updateThumbPositions();
    notifyDataSetChanged();
  }

  public void setViewType(int viewType) {
    this.viewType = viewType;
    notifyDataSetChanged();
  }

  public void setExpandedPosition(int selectedPosition) {
    if (selectedPosition == this.selectedPosition) {
      return;
    }
    // Notifying the old position before the field changes and the new one after makes the old card
    // rebind collapsed and the new card rebind expanded.
    notifyItemChanged(this.selectedPosition);
    this.selectedPosition = selectedPosition;
    notifyItemChanged(this.selectedPosition);
  }

}
