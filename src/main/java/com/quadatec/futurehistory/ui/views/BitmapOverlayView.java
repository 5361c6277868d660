package com.quadatec.futurehistory.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;

/**
 * Draws the base bitmap and, over it, the overlay bitmap clipped to start at overlayRegion of the
 * view width. The result is cached in one composite bitmap that onDraw copies to the screen.
 */
public class BitmapOverlayView extends View
{

	private Rect bounds = new Rect();
	private RectF baseDest = new RectF();
	private RectF baseClip = new RectF();
	private RectF overlayDest = new RectF();
	private RectF overlayClip = new RectF();
	private Rect baseSrc = new Rect();
	private Rect overlaySrc = new Rect();

	private Bitmap baseBitmap;
	private Bitmap overlayBitmap;

	private Bitmap compositeBitmap;

	/**
	 * A value between 0 and 1 that defines which part of the overlayBitmap is
	 * to be replaced by the baseBitmap.
	 */
	private float overlayRegion;


	public BitmapOverlayView(Context context) {
		super(context);
	}



	/**
	 * Rebuilds the composite bitmap. Callers must invalidate afterwards for the change to appear.
	 * Until a size has been measured, nothing is built.
	 */
	private void redraw()
	{
		// Do nothing if we do not have a measured size.
		if (bounds.width() == 0 || bounds.height() == 0)
			return;

		// Compute clipping points for base and overlay bitmaps.
		float baseRegionX = bounds.width() * overlayRegion;

		// Create rectangles for base and overlay bitmap.
		if (baseBitmap != null) {
			baseDest = centerCropRect(baseBitmap, bounds);
			baseClip.set(baseDest.left, baseDest.top, (int)Math.min(baseDest.right, Math.max(baseRegionX, baseDest.left)), baseDest.bottom);
			baseSrc.set(0, 0, baseBitmap.getWidth(), baseBitmap.getHeight());
		}

		if (overlayBitmap != null) {
			overlayDest = centerCropRect(overlayBitmap, bounds);
			// Example: width 1000 and overlayRegion 0.3 put the clip's left edge at x 300, or at
			// the overlay's own left edge if that is further right. The int cast drops the
			// fraction.
			overlayClip.set((int)Math.max(baseRegionX, overlayDest.left), overlayDest.top, overlayDest.right, overlayDest.bottom);
			overlaySrc.set(0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight());
		}

		// If there is no composite bitmap for drawing, create one.
		if (compositeBitmap == null) {
			// The composite is sized to the bounds only when it is created. onMeasure discards it
			// so that a new size gets a new bitmap.
			compositeBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
		}

		// Clear the composite bitmap with transparency.
		Canvas compositeCanvas = new Canvas(compositeBitmap);
		// CLEAR mode wipes the last frame's pixels. Drawing TRANSPARENT in the default mode would
		// leave them in place.
		compositeCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		// Draw base bitmap into the canvas.
		if (baseBitmap != null) compositeCanvas.drawBitmap(baseBitmap, baseSrc, baseDest, null);

		// Clip the area which will be replaced by the overlay.
		if (overlayBitmap != null) {
			// The clip is set after the base is drawn, so it limits only the overlay. The canvas
			// is thrown away afterwards, so the clip is never restored.
			compositeCanvas.clipRect(overlayClip, Region.Op.INTERSECT);
			compositeCanvas.drawBitmap(overlayBitmap, overlaySrc, overlayDest, null);
		}
	}

	/**
	 * Calculates the target rectangle in which the {@code image} is drawn
	 * centered inside {@code targetBounds}, keeping its aspect ratio.
	 */
	private RectF centerCropRect(Bitmap image, Rect targetBounds) {
		float boundsWidth = targetBounds.width();
		float boundsHeight = targetBounds.height();
		float imageWidth = image.getWidth();
		float imageHeight = image.getHeight();

		if (boundsWidth / boundsHeight == imageWidth / imageHeight) {
			return new RectF(0, 0, boundsWidth, boundsHeight);
		}
		else if (boundsWidth / boundsHeight > imageWidth / imageHeight) {
			// The bounds are wider than the image, so the image fills the height and is centered
			// horizontally. Example: bounds 1000x500 and image 400x400 give width 500, offset 250,
			// rect 250..750.
			float scaledImageWidth = imageWidth / imageHeight * boundsHeight;
			float xOffset = (boundsWidth - scaledImageWidth) / 2f;
			return new RectF(xOffset, 0, xOffset + scaledImageWidth, boundsHeight);
		}
		else {
			// The bounds are taller than the image, so the image fills the width. Example: bounds
			// 500x1000 and image 400x200 give height 250, offset 375.
			float scaledImageHeight = boundsWidth / (imageWidth / imageHeight);
			float yOffset = (boundsHeight - scaledImageHeight) / 2f;
			return new RectF(0, yOffset, boundsWidth, yOffset + scaledImageHeight);
		}
	}



	/**
	 * Drops both bitmaps. They are not recycled here: they stay their owner's (the image loader's,
	 * which may hand them out again).
	 */
	public void clearBitmaps()
	{
		baseBitmap = null;
		overlayBitmap = null;
		invalidate();
	}



	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// Stop if we do not even have a measured size.
		if (bounds.width() == 0)
			return;

		// Draw the composite bitmap which hopefully already contains
		// everything we want to display.
		canvas.drawBitmap(compositeBitmap, bounds, bounds, null);
	}



	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Compute the new measured size.
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

		// Remember our bounds for redrawing the bitmap.
		bounds.set(0, 0, measuredWidth, measuredHeight);

		// Redraw the bitmap.
		baseDest.set(bounds);
		// Dropping the composite makes redraw allocate one that matches the new bounds.
		compositeBitmap = null;
		redraw();

		// Call super.
		setMeasuredDimension(measuredWidth, measuredHeight);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}



	public void setBaseBitmap(Bitmap value)
	{
		baseBitmap = value;
		redraw();
		invalidate();
	}



	public void setOverlayBitmap(Bitmap value)
	{
		overlayBitmap = value;
		redraw();
		invalidate();
	}



	/**
	 * A fraction of the view width. At 0 the overlay covers the whole width; at 1 none of the
	 * overlay shows.
	 */
	public void setOverlayRegion(float value)
	{
		overlayRegion = value;
		redraw();
		invalidate();
	}
}
