/*
 * Adds the author name and either a travel-mode or a guide-type icon to the tour item view. The
 * build flavor decides which: the main flavor hides the duration and shows a guide-type icon
 * through the base holder's helpers, while other flavors show a foot or bike icon. TourCardAdapter
 * and TourGridAdapter call bind after the base binding.
 */
package com.quadatec.futurehistory.ui.views.tourlist;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.content.Tour;
import com.quadatec.futurehistory.support.BuildFlavor;

class TourCardViewHolder extends TourItemViewHolder {

  private TextView authorView;

  private ImageView byFootIcon;
  private ImageView byBikeIcon;

  TourCardViewHolder(View view) {
    super(view);
    authorView = view.findViewById(R.id.tourAuthor);
    byFootIcon = view.findViewById(R.id.tourTravelModeByFootIcon);
    byBikeIcon = view.findViewById(R.id.tourTravelModeByBikeIcon);
  }

  /**
   * A travel mode other than these two leaves both icons as they are, so a recycled view keeps its
   * earlier icon.
   */
  private void showTravelMode(Tour tour) {
    if (tour.getTravelMode() == Tour.TravelMode.BY_FOOT) {
      showFootIcon();
    } else if (tour.getTravelMode() == Tour.TravelMode.BY_BIKE) {
      showBikeIcon();
    }
  }

  private void bindAuthor(Tour tour) {
    authorView.setText(tour.getUserName());
  }

  private void bindGuideType(Tour tour) {
    hideDuration();
    // Both guide types share one icon; any type other than these and the self-guided type hides
    // the type icons.
    if (tour.getTourType() == Tour.TourType.WITH_GUIDE ||
        tour.getTourType() == Tour.TourType.WITH_GUIDE_AND_BROADCAST) {
      showWithGuideIcon();
    } else if (tour.getTourType() == Tour.TourType.SELF_GUIDED_COMMERCIAL) {
      showSelfGuidedIcon();
    } else {
      hideTypeIcons();
    }
  }

  private void bindTravel(Tour tour) {
    if (BuildFlavor.isMainFlavor()) {
      bindGuideType(tour);
    } else {
      showTravelMode(tour);
    }
  }

  /**
   * Each show method hides the other icon before showing its own.
   */
  private void showBikeIcon() {
    byFootIcon.setVisibility(View.GONE);
    byBikeIcon.setVisibility(View.VISIBLE);
  }

  private void showFootIcon() {
    byBikeIcon.setVisibility(View.GONE);
    byFootIcon.setVisibility(View.VISIBLE);
  }

  void bind(Tour tour) {
    bindAuthor(tour);
    bindTravel(tour);
  }
}
