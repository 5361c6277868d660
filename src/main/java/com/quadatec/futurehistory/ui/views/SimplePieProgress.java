/*
 * Draws a pie progress indicator: a full background disc and a filled wedge that grows clockwise
 * from the top. It can also draw a cancel mark, a white inner disc with an X. Progress is set at
 * once with setProgress or tweened with animateProgress, where a ValueAnimator updates the shared
 * progress field and redraws each frame. setColors uses one colour for the wedge and the X.
 */
package com.quadatec.futurehistory.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.AppStyleables;

public class SimplePieProgress extends View
{
	Paint backgroundPaint;

	Paint progressPaint;
	RectF arcRect;

	private float progress;

	private ValueAnimator animator;
	private Paint cancelBackgroundPaint;
	private Paint textPaint;
	/**
	 * Set by setShowCancelable; the X is drawn only while this is true.
	 */
	private boolean showCancelable;

	public SimplePieProgress(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initAttributes(attrs, 0);
	}

	private void initAttributes(AttributeSet attrs, int defStyle)
	{
		TypedArray a = getContext().obtainStyledAttributes(attrs, AppStyleables.SimplePieProgress, defStyle, 0);

		// Transparent unless the layout gives a background colour.
		int backColor = a.getColor(0,
			getContext().getResources().getColor(R.color.transparent));

		a.recycle();


		backgroundPaint = new Paint();
		backgroundPaint.setColor(backColor);
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setStyle(Paint.Style.FILL);

		arcRect = new RectF();

		progressPaint = new Paint();
		progressPaint.setAntiAlias(true);
		progressPaint.setStyle(Paint.Style.FILL);

		cancelBackgroundPaint = new Paint();
		cancelBackgroundPaint.setColor(Color.WHITE);
		cancelBackgroundPaint.setStyle(Paint.Style.FILL);
		cancelBackgroundPaint.setAntiAlias(true);

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));

		setFocusable(true);
		setClickable(true);

		if (isInEditMode())
		{
			// The layout preview shows a pie 40% full.
			setProgress(0.4f);
		}
	}

	/**
	 * The wedge and the X share primaryColor.
	 */
	public void setColors(int cancelBackgroundColor, int backgroundColor, int primaryColor)
	{
		backgroundPaint.setColor(backgroundColor);
		cancelBackgroundPaint.setColor(cancelBackgroundColor);
		textPaint.setColor(primaryColor);
		progressPaint.setColor(primaryColor);
	}

	public void animateProgress(float targetProgress, long duration)
	{
		// Cancels any running tween and removes its update listeners, so it stops writing to
		// progress while the new one runs.
		if (animator != null)
		{
			animator.cancel();
			animator.removeAllUpdateListeners();
		}

		if (duration <= 0)
		{
			// A zero or negative duration jumps to the target without an animator.
			progress = targetProgress;
		}
		else
		{
			// Starts from the current progress, so a tween broken off halfway carries on from
			// where it stopped.
			animator = ValueAnimator.ofFloat(progress, targetProgress);
			animator.addListener(new AnimatorListenerAdapter()
			{
				@Override public void onAnimationEnd(Animator animation)
				{
					invalidate();
				}
			});
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{
				@Override public void onAnimationUpdate(ValueAnimator animation)
				{
					progress = (Float) animation.getAnimatedValue();
					invalidate();
				}
			});

			animator.setDuration(duration);
			animator.start();
		}

		invalidate();
	}

	@Override protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int diameter = getWidth();
		// Uses the width for both sides, so the pie is drawn as a circle whatever the height.
		arcRect.set(0, 0, diameter + 0, diameter + 0);

		canvas.drawArc(arcRect, -90, 360, true, backgroundPaint);

		if (progress > 0)
		{
			// 270 degrees is the top, the same as -90. Example: progress 0.25 fills a quarter
			// wedge from the top to three o'clock.
			canvas.drawArc(arcRect, 270, progress * 360, true, progressPaint);
		}

		if (showCancelable)
		{
			// The inner disc's radius is 0.4 of the diameter, so a ring of the pie still shows
			// around it.
			canvas.drawCircle(diameter / 2, getHeight() / 2, diameter * .4f, cancelBackgroundPaint);

			textPaint.setTextSize(diameter / 2);
			// ascent is negative, so this puts the baseline below the centre. Example: ascent -40
			// and descent 10 put it 15 px below.
			int yPos = (int) ((getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2)); // center vertical
			canvas.drawText("X", diameter / 2, yPos, textPaint);
		}
	}

	/**
	 * Stores the value without a redraw; it shows at the next draw.
	 */
	public void setProgress(float progress)
	{
		this.progress = progress;
	}

	public void setShowCancelable(boolean showCancelable)
	{
		this.showCancelable = showCancelable;
	}
}
