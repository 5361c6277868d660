/*
 * Shows the image of a sight as either a single photo or a split view with a draggable divider
 * between a base and an overlay bitmap. setup clears the children of the last sight, then starts
 * image loads that report to a LoadCallback. For split images a slider button sits on the divider.
 * Touch on the button drags the divider and tells a DragStateListener when a drag starts or ends.
 * onLayout fills the view with the image child and centres the slider on overlayX, which
 * setOverlayPosition keeps in step with the split ratio.
 */
package com.quadatec.futurehistory.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.quadatec.futurehistory.content.Sight;
import com.quadatec.futurehistory.support.DisplayUtils;
import com.quadatec.futurehistory.ui.views.buttons.SliderButton;

import de.bjornson.custom.callbacks.LoadCallback;

public class DetailImageView extends ViewGroup {
    private ImageView photoView;
    private BitmapOverlayView splitView;
    /**
     * True from a touch down on the slider until its up or cancel; only setIsDragging changes it.
     */
    private boolean dragging;
    /**
     * The divider's x in pixels, capped at the view width, used to place the slider.
     */
    private int overlayX;
    private Sight sight;
    private LoadCallback callback;
    private Point imageSize;
    private DragStateListener dragListener;
    private ViewPager viewPager;
    /**
     * The targets are kept so clearViews can cancel the loads and give their bitmaps back.
     */
    private Target<Bitmap> baseTarget;
    private Target<Bitmap> overlayTarget;

    public DetailImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empties the view before setup loads a new sight, so children from the previous sight do not
     * stay stacked. Clearing the image loader's targets cancels the previous sight's loads still
     * running and gives its bitmaps back to the loader, which owns them.
     */
    private void clearViews() {
        if (splitView != null) {
            Glide.with(getContext().getApplicationContext()).clear(baseTarget);
            Glide.with(getContext().getApplicationContext()).clear(overlayTarget);
            splitView.clearBitmaps();
            removeView(splitView);
        }

        if (toggleButton != null) {
            removeView(toggleButton);
            toggleButton = null;
        }

        if (photoView != null) {
            Glide.with(getContext().getApplicationContext()).clear(photoView);
            removeView(photoView);
            photoView = null;
        }
    }

    /**
     * Loads the base image scaled to the display size. The sight's change time is the cache signature,
     * so a changed sight forces a reload instead of reusing a cached image.
     */
    private void loadSingleImage() {
        photoView = new ImageView(getContext());
        addView(photoView);
        RequestBuilder<Drawable> requestBuilder = Glide.with(getContext().getApplicationContext())
                                                .load(sight.getBaseImageFile(getContext()));

        // The override scales the decode to the screen size instead of the full file size.
        RequestBuilder<Drawable> request = requestBuilder.apply(new RequestOptions().override(imageSize.x, imageSize.y)
		        .signature(new ObjectKey(sight.getChanged())));

        request.listener(new RequestListener<Drawable>() {
	        @Override
	        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
		        callback.onSuccess();
		        return false;
	        }

	        @Override
	        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
		        callback.onError();
		        return false;
	        }
        });
        request.into(photoView);
    }

    /**
     * Adds a BitmapOverlayView and loads the base and overlay bitmaps at full size into separate
     * targets, then adds the slider button. The slider is added before either bitmap arrives, and
     * an overlay failure removes it again.
     */
    private void loadSplitImages() {
        splitView = new BitmapOverlayView(getContext());
        addView(splitView);

        RequestBuilder<Bitmap> baseBuilder = Glide.with(getContext().getApplicationContext())
                                              .asBitmap();
        baseBuilder.load(sight.getBaseImageFile(getContext()));
        RequestBuilder<Bitmap> baseRequest = baseBuilder.apply(new RequestOptions().signature(new ObjectKey(sight.getChanged())));
        baseRequest.listener(new RequestListener<Bitmap>() {
			        @Override
			        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
				        // A failed base image reports an error; only a base bitmap being set
				        // reports success.
				        callback.onError();
				        return false;
			        }

			        @Override
			        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource
					        dataSource, boolean isFirstResource) { return false; }
		        });
        baseTarget = baseRequest.into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                splitView.setBaseBitmap(bitmap);
                callback.onSuccess();
            }
        });

        RequestBuilder<Bitmap> overlayBuilder = Glide.with(getContext().getApplicationContext())
                                                 .asBitmap();
        overlayBuilder.load(sight.getOverlayImageFile(getContext()));
        RequestBuilder<Bitmap> overlayRequest = overlayBuilder.apply(new RequestOptions()
		        .signature(new ObjectKey(sight.getChanged()))
        );
        overlayRequest.listener(new RequestListener<Bitmap>() {
	        @Override
	        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
		        // Without an overlay there is nothing to slide, so the slider goes while the base
		        // image stays.
		        removeView(toggleButton);
		        toggleButton = null;
		        return false;
	        }

	        @Override
	        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) { return false; }
        });
        overlayTarget = overlayRequest.into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                splitView.setOverlayBitmap(bitmap);
                // Width can still be 0 here, so the position is set again after the next layout
                // pass.
                setOverlayPosition(getWidth() / 2); // Move to default position
                splitView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        setOverlayPosition(getWidth() / 2);
                        // Removes itself after the first call, so later layouts keep the position
                        // the user dragged to.
                        splitView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
        });

        setupToggleButton();
    }
  private SliderButton toggleButton;
    private void setupToggleButton() {
        toggleButton = new SliderButton(getContext());

        // Year labels show only when the sight puts years in its title and the two years differ;
        // with equal years the labels would read the same on both sides.
        boolean showYear = sight.showsYearInTitle() && sight.getYear() != sight.getOverlayYear();

        if(showYear){
            toggleButton.showLabels();
            toggleButton.setLabelLeft(sight.getYearText(getContext()));
            toggleButton.setLabelRight(sight.getOverlayYearText(getContext()));
        } else {
            toggleButton.hideLabels();
        }

        addView(toggleButton);
        toggleButton.setClickable(true);
        toggleButton.setFocusable(true);

        // DOWN starts a drag and UP ends it, as does CANCEL when the parent takes the gesture over.
        // MOVE falls through to update the divider. Other actions, and UP without a drag, are not
        // consumed.
        toggleButton.setOnTouchListener((View v, MotionEvent ev) -> {
	        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    setIsDragging(true);
                    v.setPressed(true);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if(dragging) {
                        setIsDragging(false);
                        v.setPressed(false);
	                    return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                default:
                    return false;
            }

            // Stops the pager from taking the gesture as a page swipe while the slider is touched.
            if(viewPager != null) { viewPager.requestDisallowInterceptTouchEvent(true); }
            if (dragging) {
                // Uses the raw x on the screen as the divider position.
                setOverlayPosition((int) ev.getRawX());
                return true;
            }

            return false;
        });
    }

    private void setOverlayPosition(int x) {
        // The cap keeps the slider inside the view, while the ratio below uses x as passed.
        // Example: width 1080 and x 540 give overlayX 540 and a region of 0.5.
        overlayX = Math.min(x, getWidth());
        if (splitView == null) { return; }

        splitView.setOverlayRegion((float) x / (float) getWidth());
        invalidate();
        // Requests a layout so onLayout re-centres the slider on the new overlayX.
        requestLayout();
    }

    private void setIsDragging(boolean isDragging) {
        // Tells the listener only on a real change, so a repeated down or a stray cancel sends
        // nothing.
        if (isDragging == dragging) { return; }
        dragging = isDragging;
        dragListener.onDraggingChanged(isDragging);
    }

    /**
     * Replaces the sight shown. The old children and loads are cleared before the new sight and
     * callback are stored. With no base image nothing is loaded, and neither callback method is
     * called.
     */
    public void setup(Sight sight, LoadCallback callback, DragStateListener dragListener) {
        this.dragListener = dragListener;
        imageSize = DisplayUtils.getScreenSize(getContext());

        clearViews();

        this.sight = sight;
        this.callback = callback;

        if (this.sight.hasBaseImage() && this.sight.hasOverlayImage()) {
            loadSplitImages();
        } else if (this.sight.hasBaseImage()) {
            loadSingleImage();
        }
    }

    /**
     * The pager is stored before setup so the slider's touch handler can stop it from
     * intercepting.
     */
    public void setupWithViewPager(Sight sight, ViewPager viewPager, LoadCallback callback, DragStateListener dragListener) {
        this.viewPager = viewPager;
        setup(sight, callback, dragListener);
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children are placed in this view's own coordinates, which start at 0, 0.
        int height = bottom - top;
        if(splitView != null) { splitView.layout(0, 0, right - left, height); }
        if(photoView != null) { photoView.layout(0, 0, right - left, height); }
        // Applies overlayX again with the new width, so the split ratio follows a change in size.
        setOverlayPosition(overlayX);

        if (toggleButton != null) {
            // Example: height 1600 and toggle height 100 give padding 400 and a button spanning
            // 1100 to 1200.
            int bottomPadding = (int) (height * 0.25f);
            int toggleWidth = toggleButton.getMeasuredWidth();
            int toggleHeight = toggleButton.getMeasuredHeight();

            // Centre the toggle button horizontally on the overlay position
            // The distance from the bottom is a quarter of the height
            toggleButton.layout(overlayX - (toggleWidth / 2),
                    height - toggleHeight - bottomPadding,
                    overlayX + (toggleWidth / 2),
                    height - bottomPadding);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (toggleButton != null) {
            toggleButton.measure(ViewGroup.getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                    ViewGroup.getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        }

        if (splitView != null) {
            splitView.measure(widthMeasureSpec, heightMeasureSpec);
        }

        // Takes its own size from the specs, whatever size the children have.
        setMeasuredDimension(ViewGroup.getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                ViewGroup.getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    public interface DragStateListener {
        void onDraggingChanged(boolean dragging);
    }
}
