// Stand-in for MultiSlider (io.apptik.widget:multislider, not served): a horizontal slider with two
// thumbs on an integer range [min, max]. Thumb values are clamped to the range; each change is
// reported to the OnThumbValueChangeListener; a touch drags the nearest thumb, which cannot pass the
// other one.
package io.apptik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MultiSlider extends View {

    public interface OnThumbValueChangeListener {
        void onValueChanged(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value);
    }

    public class Thumb {
        private int value;

        Thumb(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** Moves the thumb to value, clamped to [min, max], and reports a change. */
        public Thumb setValue(int value) {
            setThumbValue(this, value);
            return this;
        }
    }

    /**
     * Always two thumbs in this stub, unlike MultiSlider, whose thumb count comes from its
     * thumbNumber attribute and can change through addThumb and removeThumb.
     */
    private static final int THUMB_COUNT = 2;

    private final List<Thumb> thumbs = new ArrayList<>();
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int min = 0;
    private int max = 100;
    private OnThumbValueChangeListener onThumbValueChangeListener;
    private Thumb dragged;

    public MultiSlider(Context context) {
        this(context, null);
    }

    public MultiSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        // attrs and defStyleAttr reach only the View superclass here, while MultiSlider reads its
        // range, thumb count and drawables from them.
        super(context, attrs, defStyleAttr);
        // Thumb 0 starts at min, the last at max.
        for (int i = 0; i < THUMB_COUNT; i++) {
            thumbs.add(new Thumb(i == 0 ? min : max));
        }
        // Colours and sizes are fixed in this stub, whereas MultiSlider draws its track, range and
        // thumbs with drawables that a layout or style can set.
        trackPaint.setColor(0xFFBDBDBD);
        trackPaint.setStrokeWidth(dp(2));
        rangePaint.setColor(0xFF009688);
        rangePaint.setStrokeWidth(dp(4));
        thumbPaint.setColor(0xFF009688);
        setFocusable(true);
        setClickable(true);
    }

    public Thumb getThumb(int pos) {
        return thumbs.get(pos);
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    /** Sets the lower bound (raising max to it if needed); thumbs outside the range move into it. */
    public void setMin(int min) {
        this.min = min;
        if (max < min) {
            max = min;
        }
        clampThumbs();
    }

    /** Sets the upper bound (lowering min to it if needed); thumbs outside the range move into it. */
    public void setMax(int max) {
        this.max = max;
        if (min > max) {
            min = max;
        }
        clampThumbs();
    }

    public void setOnThumbValueChangeListener(OnThumbValueChangeListener listener) {
        onThumbValueChangeListener = listener;
    }

    private void clampThumbs() {
        for (Thumb thumb : new ArrayList<>(thumbs)) {
            setThumbValue(thumb, thumb.value);
        }
        invalidate();
    }

    private void setThumbValue(Thumb thumb, int value) {
        int clamped = Math.max(min, Math.min(max, value));
        if (clamped == thumb.value) {
            return;
        }
        thumb.value = clamped;
        invalidate();
        if (onThumbValueChangeListener != null) {
            onThumbValueChangeListener.onValueChanged(this, thumb, thumbs.indexOf(thumb), clamped);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wanted = getPaddingTop() + getPaddingBottom() + dp(32);
        setMeasuredDimension(
                getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float left = trackLeft();
        float right = trackRight();
        canvas.drawLine(left, y, right, y, trackPaint);
        float low = xOf(thumbs.get(0).value);
        float high = xOf(thumbs.get(thumbs.size() - 1).value);
        canvas.drawLine(Math.min(low, high), y, Math.max(low, high), y, rangePaint);
        for (Thumb thumb : thumbs) {
            canvas.drawCircle(xOf(thumb.value), y, dp(8), thumbPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = nearestThumb(event.getX());
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                dragTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                dragTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
                dragTo(event.getX());
                dragged = null;
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragged = null;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void dragTo(float x) {
        if (dragged == null) {
            return;
        }
        int index = thumbs.indexOf(dragged);
        int value = valueAt(x);
        // A dragged thumb stops at its neighbours.
        if (index > 0) {
            value = Math.max(value, thumbs.get(index - 1).value);
        }
        if (index < thumbs.size() - 1) {
            value = Math.min(value, thumbs.get(index + 1).value);
        }
        setThumbValue(dragged, value);
    }

    /** The thumb closest to x; on a tie, the one that can move toward x. */
    private Thumb nearestThumb(float x) {
        Thumb best = null;
        float bestDistance = Float.MAX_VALUE;
        int target = valueAt(x);
        for (Thumb thumb : thumbs) {
            float distance = Math.abs(xOf(thumb.value) - x);
            boolean tie = best != null && distance == bestDistance;
            if (distance < bestDistance || (tie && target > thumb.value)) {
                best = thumb;
                bestDistance = distance;
            }
        }
        return best;
    }

    private float trackLeft() {
        return getPaddingLeft() + dp(8);
    }

    private float trackRight() {
        return Math.max(trackLeft(), getWidth() - getPaddingRight() - dp(8));
    }

    private float xOf(int value) {
        if (max == min) {
            return trackLeft();
        }
        return trackLeft() + (trackRight() - trackLeft()) * (value - min) / (float) (max - min);
    }

    private int valueAt(float x) {
        float width = trackRight() - trackLeft();
        if (width <= 0) {
            return min;
        }
        float fraction = Math.max(0f, Math.min(1f, (x - trackLeft()) / width));
        return min + Math.round(fraction * (max - min));
    }

    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
