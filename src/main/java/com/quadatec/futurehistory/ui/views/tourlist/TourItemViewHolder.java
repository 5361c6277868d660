/*
 * Holds the views of one tour item and fills them from a Tour. The constructor looks up every
 * child once and colours the progress pie. bind sets the texts, starts the image load, shows the
 * download state and installs the tap handler. bind resets the duration to visible and hides both
 * type icons, so any hideDuration or type icon call must come after bind, or the recycled holder's
 * old state is lost. showDownloadProgress also runs on its own for progress updates, without a
 * full bind.
 */
package com.quadatec.futurehistory.ui.views.tourlist;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.content.Tour;
import com.quadatec.futurehistory.ui.fragments.FilterListener;
import com.quadatec.futurehistory.ui.views.SimplePieProgress;

/**
 * A tour row or card: title, preview image, place, length, duration, guide type icons and the
 * download state (download icon, progress pie, or downloaded icon). A tap selects the tour.
 */
class TourItemViewHolder extends RecyclerView.ViewHolder {

  private final TextView titleView;
  private final ImageView previewView;
  private final TextView locationView;
  private final TextView distanceView;
  private final TextView durationView;
  private final View withGuideIcon;
  private final View selfGuidedIcon;
  private final View downloadIcon;
  private final View downloadedIcon;
  private final SimplePieProgress progressPie;

  TourItemViewHolder(View view) {
    super(view);
    titleView = view.findViewById(R.id.tourTitle);
    previewView = view.findViewById(R.id.tourPreviewThumb);
    locationView = view.findViewById(R.id.tourLocationName);
    distanceView = view.findViewById(R.id.tourDistance);
    durationView = view.findViewById(R.id.tourDurationTime);
    withGuideIcon = view.findViewById(R.id.tourTypeWithGuide);
    selfGuidedIcon = view.findViewById(R.id.tourTypeSelfGuidedCommercialIcon);
    downloadIcon = view.findViewById(R.id.tourDownloadIcon);
    downloadedIcon = view.findViewById(R.id.tourDownloadedIcon);
    progressPie = view.findViewById(R.id.tourDownloadProgressPieChartIcon);
    Context context = view.getContext();
    // The colours are set once per holder rather than in bind, because they don't depend on the
    // tour.
    progressPie.setColors(ContextCompat.getColor(context, R.color.transparent),
        ContextCompat.getColor(context, R.color.white),
        ContextCompat.getColor(context, R.color.colorAccent));
  }

  void bind(Tour tour, FilterListener listener) {
    Context context = itemView.getContext();
    titleView.setText(tour.getTitle());
    locationView.setText(tour.getTourLocationName());
    distanceView.setText(tour.getLengthText(context));
    durationView.setText(tour.getDurationText(context));
    durationView.setVisibility(View.VISIBLE);
    hideTypeIcons();

    // Loading with the application context ties the request to the app's lifetime rather than the
    // activity's. On a recycled row, the placeholder shows until the new image arrives.
    Glide.with(context.getApplicationContext())
        .load(tour.getTourThumbnailUrl())
        .apply(new RequestOptions().placeholder(R.drawable.glide_placeholder))
        .into(previewView);

    // Every bind redraws the download state, so a recycled row never keeps another tour's icon.
    showDownloadProgress(tour.getDownloadProgress(context));
    // The listener may be null (TourDownloadsFragment before attach): then taps do nothing.
    itemView.setOnClickListener(v -> {
      if (listener != null) {
        listener.onTourSelected(tour);
      }
    });
  }

  /**
   * 0 shows the download icon, 1 or more the downloaded icon, anything between the progress pie.
   */
  void showDownloadProgress(float progress) {
    // Each branch sets all three views, so the previous state is fully replaced. A negative value
    // also falls into the last branch, and 0.4 animates the pie to 0.4 over 500 ms.
    if (progress >= 1.0f) {
      downloadIcon.setVisibility(View.GONE);
      progressPie.setVisibility(View.GONE);
      downloadedIcon.setVisibility(View.VISIBLE);
    } else if (progress > 0f) {
      downloadIcon.setVisibility(View.GONE);
      downloadedIcon.setVisibility(View.GONE);
      progressPie.setVisibility(View.VISIBLE);
      progressPie.animateProgress(progress, 500L);
    } else {
      progressPie.setVisibility(View.GONE);
      downloadedIcon.setVisibility(View.GONE);
      downloadIcon.setVisibility(View.VISIBLE);
    }
  }

  void hideDuration() {
    durationView.setVisibility(View.GONE);
  }

  void showWithGuideIcon() {
    selfGuidedIcon.setVisibility(View.GONE);
    withGuideIcon.setVisibility(View.VISIBLE);
  }

  void showSelfGuidedIcon() {
    withGuideIcon.setVisibility(View.GONE);
    selfGuidedIcon.setVisibility(View.VISIBLE);
  }

  void hideTypeIcons() {
    withGuideIcon.setVisibility(View.GONE);
    selfGuidedIcon.setVisibility(View.GONE);
  }
}
