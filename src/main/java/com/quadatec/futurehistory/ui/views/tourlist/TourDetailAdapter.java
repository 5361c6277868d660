/*
 * Lists a tour's details: position 0 is a header with the description, the guide type and a
 * download control, and each later position shows one sight with its title and thumbnail. The
 * adapter keeps the header holder it creates, so updateHeader and onDownloadProgress can change it
 * later, and both need that header to exist first. A click on the download area aborts, starts or
 * deletes the download, depending on the progress and on whether the tour id is in the activity's
 * download list. View contexts are cast to TourListActivity, so the adapter must run inside that
 * activity.
 */
package com.quadatec.futurehistory.ui.views.tourlist;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.content.Sight;
import com.quadatec.futurehistory.content.Tour;
import com.quadatec.futurehistory.data.TourPurchaseManager;
import com.quadatec.futurehistory.data2.LinkTouchHandler;
import com.quadatec.futurehistory.download.DownloadLauncher;
import com.quadatec.futurehistory.ui.activities.TourListActivity;
import com.quadatec.futurehistory.ui.views.SimplePieProgress;

public class TourDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    implements View.OnClickListener {

  private final Tour tour;

  /**
   * Assigned in onCreateViewHolder; a newly created header replaces the earlier reference.
   */
  private HeaderViewHolder header;

  /**
   * Called from onClick only when the progress is below 1 and the tour is not in the download
   * list.
   */
  private DownloadStarter downloadStarter;

  /**
   * Callback to start the download process.
   */
  public interface DownloadStarter {
    void start(Context context);
  }

  public TourDetailAdapter(Tour tour, DownloadStarter downloadStarter) {
    this.tour = tour;
    this.downloadStarter = downloadStarter;
  }

  private static class HeaderViewHolder extends RecyclerView.ViewHolder {

    private final TextView descriptionView;
    private final LinearLayout withGuideContainer;
    private final LinearLayout selfGuidedContainer;

    final View downloadInfo;
    final TextView downloadButton;
    final TextView trashButton;
    final SimplePieProgress progressPie;
    final TextView loadingText;

    HeaderViewHolder(View view) {
      super(view);

      Context context = view.getContext();

      descriptionView = view.findViewById(R.id.tour_detail_list_header);

      withGuideContainer = view.findViewById(R.id.tour_type_with_guide_container);
      selfGuidedContainer = view
          .findViewById(R.id.tour_type_self_guided_commercial_container);

      downloadInfo = view.findViewById(R.id.tour_detail_list_download_info);
      downloadButton = view.findViewById(R.id.tour_detail_download_button);
      trashButton = view.findViewById(R.id.tour_detail_trash_bin);

      progressPie = view.findViewById(R.id.progress_pie_chart);
      progressPie.setShowCancelable(true);
      progressPie.setColors(
          Color.WHITE,
          androidx.core.content.ContextCompat.getColor(context, R.color.white),
          androidx.core.content.ContextCompat.getColor(context, R.color.colorAccent));

      loadingText = view.findViewById(R.id.tour_detail_loading_text);
    }

    void bindDescription(final Tour tour) {
      Context context = descriptionView.getContext();
      descriptionView.setText(f.a.a.a.a(tour.getDescription()));
      // Touches on the description text are handled by LinkTouchHandler.
      descriptionView.setMovementMethod(new LinkTouchHandler(context));
    }

    private void showSelfGuided() {
      withGuideContainer.setVisibility(View.GONE);
      selfGuidedContainer.setVisibility(View.VISIBLE);
    }

    private void showWithGuide() {
      selfGuidedContainer.setVisibility(View.GONE);
      withGuideContainer.setVisibility(View.VISIBLE);
    }

    void bindGuideType(final Tour tour) {
      if (tour.getTourType() == Tour.TourType.SELF_GUIDED_COMMERCIAL) {
        showSelfGuided();
      } else if (tour.getTourType() == Tour.TourType.WITH_GUIDE ||
          tour.getTourType() == Tour.TourType.WITH_GUIDE_AND_BROADCAST) {
        showWithGuide();
      }
    }
  }

  private static class StepViewHolder extends RecyclerView.ViewHolder {

    private final View progress;
    private final ImageView imageView;
    private final TextView titleView;

    StepViewHolder(View view) {
      super(view);
      progress = view.findViewById(R.id.progress);
      imageView = view.findViewById(R.id.tour_step_image);
      titleView = view.findViewById(R.id.tour_step_title);
    }

    /**
     * The signature comes from the sight's changed value, so a cached thumbnail is loaded again
     * whenever that value changes. Both callbacks hide the spinner and return false, which lets
     * Glide go on to put the image or its failure result into the view.
     */
    private void loadImage(Sight sight) {
      Context context = imageView.getContext();
      RequestBuilder<Drawable> request = Glide.with(context.getApplicationContext())
          .load(sight.getThumbnailFile(context))
          .apply(new RequestOptions().signature(new ObjectKey(sight.getChanged())));
      request.listener(new RequestListener<Drawable>() {
        @Override
        public boolean onResourceReady(Drawable resource, Object model,
            Target<Drawable> target,
            DataSource dataSource, boolean isFirstResource) {
          progress.setVisibility(View.GONE);
          return false;
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model,
            Target<Drawable> target, boolean isFirstResource) {
          progress.setVisibility(View.GONE);
          return false;
        }
      });
      request.into(imageView);
    }

    private void bindStepTitle(Sight sight, String language) {
      Context context = titleView.getContext();
      String title = sight.getDisplayTitle(context, language);
      titleView.setText(title);
    }

    void bind(Tour tour, int index) {
      // The caller passes the adapter position minus one because the header takes position 0; for
      // example, position 3 shows sight index 2.
      Sight sight = tour.getSights().get(index);
      bindStepTitle(sight, tour.getLanguage());
      loadImage(sight);
    }
  }

  private boolean isHeaderPosition(int position) {
    return position == 0;
  }

  private void removeDownload(Context context) {
    new DownloadLauncher().deleteTour(context, tour);
  }

  private void showAbortDialog(Context context) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.dialog_tour_abort_title);
    builder.setMessage(R.string.dialog_tour_abort_body);
    // Both dialogs delete the tour's download through removeDownload when confirmed, and the
    // negative button only closes the dialog.
    builder.setPositiveButton(R.string.option_yes, (dialog, which) -> removeDownload(context));
    builder.setNegativeButton(R.string.option_no, (dialog, which) -> {
    });
    builder.create().show();
  }

  private void showDeleteDialog(Context context) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.dialog_tour_delete_title);
    builder.setMessage(R.string.dialog_tour_delete_body);
    builder.setPositiveButton(R.string.option_yes, (dialog, which) -> removeDownload(context));
    builder.setNegativeButton(R.string.option_no, (dialog, which) -> {
    });
    builder.create().show();
  }

  /**
   * Progress for other tour ids is ignored. A value below 1.0 shows the pie and animates it over
   * 500 ms, and every matching call then refreshes the header state.
   */
  public void onDownloadProgress(TourListActivity activity, int tourId, float progress) {
    if (tourId != tour.getId()) {
      return;
    }
    if (progress < 1.0f) {
      header.progressPie.setVisibility(View.VISIBLE);
      header.progressPie.animateProgress(progress, 500L);
    }
    updateHeader(activity);
  }

  @Override
  public int getItemCount() {
    // One extra row for the header, so a tour with 5 sights gives 6 rows.
    return tour.getSights().size() + 1;
  }

  @Override
  public int getItemViewType(int position) {
    return isHeaderPosition(position) ? 0 : 1;
  }

  /**
   * An inaccessible tour hides the download area and clears the text, and a tour without sights
   * only hides the button. Otherwise there are three states: downloading (progress below 1 and the
   * id is in the download list) hides both buttons and shows the pie; complete (progress at least
   * 1) shows the offline icon and the trash button; anything else shows the download icon without
   * the trash button.
   */
  public void updateHeader(TourListActivity activity) {
    if (!tour.isAccessible(TourPurchaseManager.INSTANCE)) {
      header.loadingText.setText("");
      header.downloadInfo.setVisibility(View.GONE);
      return;
    }
    header.downloadInfo.setVisibility(View.VISIBLE);
    if (tour.hasSights()) {
      float progress = tour.getDownloadProgress(activity);
      // Progress below 1 with the id absent from the list counts as not downloaded; for example,
      // 0.4 with no list entry shows the download icon.
      if (progress < 1.0f &&
          activity.getSettings().getTourIdsToDownload().contains(tour.getId())) {
        // in download progress
        header.downloadButton.setVisibility(View.GONE);
        header.trashButton.setVisibility(View.GONE);
        header.progressPie.setVisibility(View.VISIBLE);
        header.loadingText.setText(
            activity.getString(R.string.tour_download_currently_downloading,
                tour.getDownloadSizeText()));
      } else {
        header.downloadButton.setVisibility(View.VISIBLE);
        header.progressPie.setVisibility(View.GONE);
        if (progress >= 1.0f) {
          // fully downloaded
          header.loadingText.setText(
              activity.getString(R.string.tour_download_successfully_downloaded,
                  tour.getDownloadSizeText()));
          header.downloadButton.setText(R.string.material_icon_offline_pin);
          header.trashButton.setVisibility(View.VISIBLE);
        } else {
          // not downloaded at all
          header.loadingText.setText(
              activity.getString(R.string.tour_download, tour.getDownloadSizeText()));
          header.downloadButton.setText(R.string.material_icon_file_download);
          header.trashButton.setVisibility(View.GONE);
        }
      }
    } else {
      header.downloadButton.setVisibility(View.GONE);
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
    if (holder instanceof StepViewHolder) {
      ((StepViewHolder) holder).bind(tour, i - 1);
    } else if (holder instanceof HeaderViewHolder) {
      ((HeaderViewHolder) holder).bindDescription(tour);
      ((HeaderViewHolder) holder).bindGuideType(tour);
    }
  }

  @Override
  public void onClick(View v) {
    Context context = v.getContext();
    // Uses the same test as updateHeader, so each click matches the state the header shows.
    boolean downloading = tour.getDownloadProgress(context) < 1.0f && ((TourListActivity)
        context).getSettings().getTourIdsToDownload()
        .contains(tour.getId());
    if (downloading) {
      // show abort dialog
      showAbortDialog(context);
    } else if (tour.getDownloadProgress(context) < 1.0f) {
      // start download
      downloadStarter.start(context);
    } else {
      // show delete dialog
      showDeleteDialog(context);
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (viewType == 0) {
      View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.view_tour_detail_list_header, parent, false);
      Context context = view.getContext();
      header = new HeaderViewHolder(view);
      // The adapter itself handles clicks on the download area through onClick.
      header.downloadInfo.setOnClickListener(this);
      // The pie's first progress and the header state are set here at creation, because
      // onBindViewHolder binds only the description and the guide type.
      header.progressPie.animateProgress(tour.getDownloadProgress(context), 500L);
      updateHeader((TourListActivity) context);
      return header;
    } else {
      View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.view_tour_step_entry, parent, false);
      return new StepViewHolder(view);
    }
  }
}
