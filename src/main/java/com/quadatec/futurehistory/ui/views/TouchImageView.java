/*
 * Draws the image through one Matrix that this view owns, so fitting, zooming and panning are all
 * edits of that matrix followed by setImageMatrix. fitImage rebuilds the matrix whenever the
 * drawable or the view size changes, and resets zoom to 1. zoomBy and scroll gestures post extra
 * scale and translation onto it. After each change, applyMatrix maps the image bounds through the
 * matrix and shifts them back into view, so the gesture code never checks edges itself.
 */
package com.quadatec.futurehistory.ui.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that fits its image and lets the user zoom it with two fingers (up to 4x) or a
 * double tap (2x, and back), and move the zoomed image with one finger. A single tap is passed
 * to the click listener.
 */
public class TouchImageView extends AppCompatImageView {

  private static final float MAX_ZOOM = 4f;
  private static final float DOUBLE_TAP_ZOOM = 2f;

  private final Matrix matrix = new Matrix();
  private final ScaleGestureDetector scaleDetector;
  private final GestureDetector gestureDetector;
  /**
   * Zoom relative to the fitted image: 1 shows the whole image.
   */
  private float zoom = 1f;

  public TouchImageView(Context context) {
    this(context, null);
  }

  public TouchImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // setImageMatrix only takes effect with the MATRIX scale type.
    setScaleType(ScaleType.MATRIX);
    scaleDetector = new ScaleGestureDetector(context,
        new ScaleGestureDetector.SimpleOnScaleGestureListener() {
          @Override
          public boolean onScale(ScaleGestureDetector detector) {
            zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
          }
        });
    gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDown(MotionEvent e) {
        // Returning true on down lets the detector go on to report taps, double taps and scrolls
        // for the gesture.
        return true;
      }

      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        return performClick();
      }

      @Override
      public boolean onDoubleTap(MotionEvent e) {
        // Any zoom above 1 goes back to the fitted image, and a zoom of exactly 1 goes to 2x. For
        // example, at zoom 3 the factor passed on is 1/3.
        float target = zoom > 1f ? 1f : DOUBLE_TAP_ZOOM;
        zoomBy(target / zoom, e.getX(), e.getY());
        return true;
      }

      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        // At zoom 1 the image already fits, so panning is ignored.
        if (zoom > 1f) {
          matrix.postTranslate(-dx, -dy);
          applyMatrix();
        }
        return true;
      }
    });
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);
    // The super constructor may set an image before this class's fields exist.
    if (matrix != null) {
      fitImage();
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    fitImage();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    scaleDetector.onTouchEvent(event);
    gestureDetector.onTouchEvent(event);
    // Every event is consumed so that both detectors see the whole gesture.
    return true;
  }

  @Override
  public boolean performClick() {
    return super.performClick();
  }

  /**
   * Scales the image to fit the view, centred, and resets the zoom.
   */
  private void fitImage() {
    Drawable drawable = getDrawable();
    if (drawable == null || getWidth() == 0 || getHeight() == 0
        || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
      return;
    }
    RectF imageRect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    RectF viewRect = new RectF(0, 0, getWidth(), getHeight());
    matrix.setRectToRect(imageRect, viewRect, Matrix.ScaleToFit.CENTER);
    zoom = 1f;
    setImageMatrix(matrix);
  }

  private void zoomBy(float factor, float focusX, float focusY) {
    // Clamps the zoom to [1, 4] and recomputes the factor actually applied. For example, zoom 3
    // with factor 2 asks for 6, which is clamped to 4, so the matrix is scaled by 4/3.
    float newZoom = Math.max(1f, Math.min(zoom * factor, MAX_ZOOM));
    factor = newZoom / zoom;
    zoom = newZoom;
    matrix.postScale(factor, factor, focusX, focusY);
    applyMatrix();
  }

  /**
   * Keeps the image on screen: centred where it is smaller than the view, edge to edge otherwise.
   */
  private void applyMatrix() {
    Drawable drawable = getDrawable();
    if (drawable != null) {
      RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
      matrix.mapRect(rect);
      matrix.postTranslate(correction(rect.left, rect.right, getWidth()),
          correction(rect.top, rect.bottom, getHeight()));
    }
    setImageMatrix(matrix);
  }

  private static float correction(float start, float end, float size) {
    float length = end - start;
    // When the image is no longer than the view, it is centred. For example, a 200 px image
    // starting at 100 in a 1000 px view moves by 800/2 - 100 = 300, so it starts at 400.
    if (length <= size) {
      return (size - length) / 2f - start;
    }
    // When the image is longer than the view, a gap at the start edge is closed by pulling the
    // image back, and a gap at the end by pushing it forward.
    if (start > 0) {
      return -start;
    }
    if (end < size) {
      return size - end;
    }
    return 0f;
  }
}
