/*
 * Base RecyclerView holder for sight items. It binds a Sight and its list position, then fills in
 * the text and the image in two separate steps. refresh redraws the title and number from the
 * stored fields, so it can be called again without reloading the image. loadImage starts a Glide
 * request and shows the progress view until the request finishes, whether it succeeds or fails.
 * Subclasses build their own buttons on the protected views.
 */
package com.quadatec.futurehistory.ui.views.sights;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.quadatec.futurehistory.FutureHistoryApplication;
import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.content.Sight;

import android.graphics.drawable.Drawable;

/**
 * Common holder of the sight lists (map thumbnails, expanded cards, grid): thumbnail image, title
 * and, when the adapter passes a position (tour mode), the sight's number in the list.
 */
public abstract class BaseSightViewHolder extends RecyclerView.ViewHolder {

  protected final ImageView imageView;
  protected final TextView titleView;
  /**
   * indexView and progressView may be absent from a layout, and every use checks them for null.
   */
  protected final TextView indexView;
  protected final View progressView;

  protected Sight sight;
  /**
   * RecyclerView.NO_POSITION (-1) while selection is disabled: then no number is shown.
   */
  protected int position = RecyclerView.NO_POSITION;

  public BaseSightViewHolder(View view) {
    super(view);
    imageView = view.findViewById(R.id.thumb_image);
    titleView = view.findViewById(R.id.thumb_title);
    indexView = view.findViewById(R.id.thumb_index);
    progressView = view.findViewById(R.id.thumb_progress);
  }

  public void bind(Sight sight, int position) {
    this.sight = sight;
    this.position = position;
    // refresh needs the fields set above. loadImage also reads sight, so the sight must not be
    // null here.
    refresh();
    loadImage();
  }

  /**
   * Shows the bound sight's title and number again.
   */
  public void refresh() {
    if (sight == null) {
      return;
    }
    Context context = itemView.getContext();
    // The display title depends on the sights manager held by the application object, so the cast
    // assumes that application class.
    FutureHistoryApplication app = (FutureHistoryApplication) context.getApplicationContext();
    titleView.setText(sight.displayTitleFor(context, app.getSightsManager()));
    if (indexView != null) {
      if (position >= 0) {
        // Numbers start at 1 for the first sight of the tour.
        indexView.setText(String.valueOf(position + 1));
        indexView.setVisibility(View.VISIBLE);
      } else {
        indexView.setVisibility(View.GONE);
      }
    }
  }

  private void loadImage() {
    Context context = itemView.getContext();
    if (progressView != null) {
      progressView.setVisibility(View.VISIBLE);
    }
    // The application context ties the request to the app rather than to the screen that shows
    // this item.
    Glide.with(context.getApplicationContext())
        .load(sight.getThumbnailFile(context))
        .apply(new RequestOptions().placeholder(R.drawable.glide_placeholder)
            .signature(new ObjectKey(sight.getChanged())))
        .listener(new RequestListener<Drawable>() {
          @Override
          public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
              boolean isFirstResource) {
            hideProgress();
            // Returning false leaves Glide to update the image view itself, so this listener only
            // hides the progress view.
            return false;
          }

          @Override
          public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
              DataSource dataSource, boolean isFirstResource) {
            hideProgress();
            return false;
          }
        })
        .into(imageView);
  }

  private void hideProgress() {
    if (progressView != null) {
      progressView.setVisibility(View.GONE);
    }
  }
}
