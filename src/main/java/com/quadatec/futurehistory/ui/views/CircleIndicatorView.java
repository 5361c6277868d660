/*
 * Draws a round indicator: a filled background disc, a full ring as the track, and a progress arc
 * that starts at the top and runs clockwise. It can also draw an icon glyph centred on top.
 * Colours come from styled attributes, with resource colours as defaults. The progress is a
 * fraction from 0 to 1 that setProgress stores before forcing a redraw.
 */
package com.quadatec.futurehistory.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.AppStyleables;

public class CircleIndicatorView extends View
{
	private int backgroundColor;

	private int trackColor, progressColor;

	Paint trackPaint;

	RectF trackRect;

	Paint progressPaint;

	private Paint backgroundPaint;

	/**
	 * A fraction of a full turn; the default 1.0 draws a complete progress ring.
	 */
	private float progress = 1.0f;

	private RectF progressRect;

	private TextPaint textPaint;

	/**
	 * Reused in onDraw, first for the canvas clip bounds and then for the icon's text bounds.
	 */
	private Rect textBounds = new Rect();

	private String iconText;
	/**
	 * A public field with no setter, so a change shows only at the next draw.
	 */
	public boolean showIcon = false;

	public CircleIndicatorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initAttributes(attrs, 0);
	}

	private void initAttributes(AttributeSet attrs, int defStyle)
	{
		// Reads colours by index, each with a resource colour as default when the attribute is not
		// set.
		TypedArray a = getContext().obtainStyledAttributes(attrs, AppStyleables.CircleIndicatorView, defStyle, 0);

		backgroundColor = a.getColor(0,
			ContextCompat.getColor(getContext(), R.color.white_80));

		trackColor = a.getColor(2,
			ContextCompat.getColor(getContext(), R.color.primary));

		progressColor = a.getColor(1,
			ContextCompat.getColor(getContext(), R.color.colorAccent));

		// The TypedArray must go back to the pool once the colours are read, which is why the read
		// comes first.
		a.recycle();


		backgroundPaint = new Paint();
		backgroundPaint.setColor(backgroundColor);
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setStrokeWidth(getResources().getDimension(R.dimen.indicator_back_stroke));

		trackPaint = new Paint();
		trackPaint.setColor(trackColor);
		trackPaint.setAntiAlias(true);
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeWidth(getResources().getDimension(R.dimen.indicator_back_stroke));
		trackRect = new RectF();

		progressPaint = new Paint();
		progressPaint.setColor(progressColor);
		progressPaint.setAntiAlias(true);
		progressPaint.setStrokeWidth(getResources().getDimension(R.dimen.indicator_progress_stroke));
		progressPaint.setStyle(Paint.Style.STROKE);
		progressRect = new RectF();

		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTypeface(de.bjornson.custom.TypefaceProvider.getTypeface(getContext(), Typeface.NORMAL));
		textPaint.setColor(progressColor);
		iconText = getResources().getText(R.string.material_icon_add).toString();

		// The layout preview shows a partly filled ring.
		if (isInEditMode())
		{
			setProgress(0.6f);
		}
	}

	@Override protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// Insets the ring by half the stroke width so the stroke, which is centred on the path,
		// stays inside the view. Example: width 100 and stroke 8 give padding 4, diameter 92 and a
		// rect from 4 to 96.
		int trackPadding = getResources().getDimensionPixelSize(R.dimen.indicator_back_stroke) / 2;
		int trackDiameter = getWidth() - (trackPadding * 2);
		trackRect.set(trackPadding, trackPadding, trackPadding + trackDiameter, trackPadding + trackDiameter);

		int progressPadding = getResources().getDimensionPixelSize(R.dimen.indicator_progress_stroke) / 2;
		int progressDiameter = getWidth() - (progressPadding * 2);
		progressRect.set(progressPadding, progressPadding, progressPadding + progressDiameter,
			progressPadding + progressDiameter);


		canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2, backgroundPaint);
		// -90 degrees is the top of the circle, so both arcs start at twelve o'clock.
		canvas.drawArc(trackRect, -90, 360, false, trackPaint);
		// Example: progress 0.25 sweeps 90 degrees, from the top to three o'clock.
		canvas.drawArc(progressRect, -90, progress * 360, false, progressPaint);

		if (showIcon)
		{
			// The glyph is sized to two thirds of the view width.
			textPaint.setTextSize(getWidth() * 2 / 3);
			canvas.getClipBounds(textBounds);
			int heightCanvas = textBounds.height();
			int widthCanvas = textBounds.width();

			textPaint.setTextAlign(Paint.Align.LEFT);
			textPaint.getTextBounds(iconText, 0, iconText.length(), textBounds);
			float textWidth = textBounds.width();
			float textHeight = textBounds.height();
			// Centres the glyph's visible bounds, not its pen origin, by taking away the bounds
			// offsets. Example: canvas 90 wide with a glyph 40 wide and left offset 2 gives x = 45
			// - 20 - 2 = 23.
			float xPadding = (widthCanvas / 2f) - (textWidth / 2f) - textBounds.left;
			float yPadding = (heightCanvas / 2f) + (textHeight / 2f) - textBounds.bottom;

			canvas.drawText(iconText, xPadding, yPadding, textPaint);
		}
	}

	public void setProgress(float progress)
	{
		this.progress = progress;
		invalidate();
	}
}
