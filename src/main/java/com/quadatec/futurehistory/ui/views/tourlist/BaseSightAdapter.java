package com.quadatec.futurehistory.ui.views.tourlist;

import androidx.recyclerview.widget.RecyclerView;

import com.quadatec.futurehistory.content.Sight;
import com.quadatec.futurehistory.ui.views.sights.BaseSightViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Common base of the sight adapters.
 */
public abstract class BaseSightAdapter extends
    RecyclerView.Adapter<BaseSightViewHolder> {

  /**
   * Starts empty, so the item count is 0 until setSights is called.
   */
  private List<Sight> sights = new ArrayList<>();

  private boolean selectionEnabled;

  BaseSightAdapter() {
  }

  @Override
  public int getItemCount() {
    return sights.size();
  }

  /**
   * Gets the sight at the given index, if existing.
   *
   * @param index The index.
   * @return The sight at the index, or null, if no such sight exists.
   */
  public Sight getSight(int index) {
    // An index outside 0..size-1, negative included, yields null instead of throwing.
    Sight sight = null;
    try {
      sight = sights.get(index);
    } catch (IndexOutOfBoundsException e) {
      // silent
    }
    return sight;
  }

  /**
   * Calculates the index of the sight with the given id.
   *
   * @param sightId The sight id.
   * @return The position of the sight or -1;
   */
  public int indexOfSight(int sightId) {
    for (int i = 0; i < getItemCount(); ++i) {
      if (sights.get(i).getId() == sightId) {
        return i;
      }
    }
    return -1;
  }

  /**
   * @return The list of sights.
   */
  public List<Sight> getSights() {
    // Returns the adapter's own list, so changes made through it show up without any notification.
    return sights;
  }

  /**
   * Enables or disables selections.
   *
   * @param selectionEnabled If true, selection is enabled.
   */
  public void setTourMode(boolean selectionEnabled) {
    // Every row is rebound only on a real change, because the flag decides which position each
    // holder is given.
    if (selectionEnabled != this.selectionEnabled) {
      this.selectionEnabled = selectionEnabled;
      notifyDataSetChanged();
    }
  }

  /**
   * Updates the sights.
   *
   * @param sights The sights to display.
   */
  public void setSights(List<Sight> sights) {
    // Copies the list so later edits to the caller's list do not affect the adapter. Does not
    // notify; the subclasses do that.
    this.sights = new ArrayList<>(sights);
  }

  /**
   * @return If true, the selection is enabled.
   */
  public boolean isSelectionEnabled() {
    return selectionEnabled;
  }
}
