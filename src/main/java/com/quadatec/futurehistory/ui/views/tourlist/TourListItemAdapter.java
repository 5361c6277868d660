/*
 * Inflates view_tour_list_item rows as TourItemViewHolder and leaves full binding to the base
 * TourListAdapter. The payload overload looks only at the most recent payload, so a progress
 * update leaves the row's texts and image alone.
 */
package com.quadatec.futurehistory.ui.views.tourlist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.content.Tour;
import com.quadatec.futurehistory.ui.fragments.FilterListener;

import java.util.List;

/**
 * The plain vertical tour list. A Float payload given to notifyItemChanged (the download
 * progress) updates only that row's download state.
 */
public class TourListItemAdapter extends TourListAdapter {

  public TourListItemAdapter(List<Tour> tours, FilterListener listener) {
    super(tours, listener);
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i,
      @NonNull List<Object> payloads) {
    // With payloads [0.2f, 0.5f] the row shows 0.5. If the last payload is not a Float, or there
    // are no payloads, the row gets a full bind.
    if (!payloads.isEmpty() && payloads.get(payloads.size() - 1) instanceof Float) {
      ((TourItemViewHolder) viewHolder)
          .showDownloadProgress((Float) payloads.get(payloads.size() - 1));
    } else {
      onBindViewHolder(viewHolder, i);
    }
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.view_tour_list_item, parent, false);
    return new TourItemViewHolder(v);
  }
}
