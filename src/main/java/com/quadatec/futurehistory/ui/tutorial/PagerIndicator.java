/*
 * Draws a row of page dots for a ViewPager, centred in the available width, with one extra
 * "active" dot that slides between them while the pager scrolls. As the pager's listener,
 * onPageScrolled stores the page and fraction and asks for a new layout, and onLayout places the
 * fixed dots and the active dot from those values. Nothing shows until setCount has created the
 * dots. onPageSelected only forwards to the optional listener.
 */
package com.quadatec.futurehistory.ui.tutorial;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.quadatec.futurehistory.AppStyleables;
import com.quadatec.futurehistory.R;

public class PagerIndicator extends ViewGroup implements ViewPager.OnPageChangeListener {

    private Context context;
    private OnPageSelectedListener pageSelectedListener;

    /**
     * Last page reported by onPageScrolled, together with the fraction (0 to 1) of the scroll
     * toward the next page.
     */
    private int position;
    private float positionOffset;
    private int count;

    private int selectedDotRes;
    private int dotRes;
    private int dotSize;
    private int dotMargin;

    /**
     * Always added last, so child indexes below count are the plain dots.
     */
    private View activeDot;

    public PagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    @Override
    public void onPageSelected(int position) {
        if (pageSelectedListener != null) {
            pageSelectedListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        this.position = position;
        this.positionOffset = positionOffset;
        requestLayout();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public void setCount(int count) {
        this.count = count;

        // The children are cleared first, so repeated calls do not pile up dots.
        removeAllViews();
        for (int i = 0; i < this.count; i++) {
            createDot(dotRes);
        }

        // Added after the plain dots, so it is drawn on top of them.
        activeDot = createDot(selectedDotRes);

        // Only notifies the listener; the stored position used for layout is not reset.
        onPageSelected(0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // This guard also keeps onLayout from using activeDot before setCount has run.
        if (count <= 0) {
            return;
        }

        // This is the width inside the padding.
        int horizontalPadding = (r - l) - getPaddingLeft() - getPaddingRight();
        int contentWidth = (dotSize * count) + (dotMargin * (count - 1));

        // Example: width 200, no padding, dotSize 10, dotMargin 5, count 3 gives content 40, so
        // dotLeft is 80 and the dots start at 80, 95 and 110.
        int dotLeft = (horizontalPadding - contentWidth) / 2 + getPaddingLeft();
        int dotTop = getPaddingTop();
        int dotRight = dotLeft + dotSize;
        int dotBottom = getPaddingTop() + dotSize;

        for (int i = 0; i < count; i++) {
            View dot = getChildAt(i);
            dot.layout(dotLeft + ((dotSize + dotMargin) * i),
                dotTop,
                dotRight + ((dotSize + dotMargin) * i),
                dotBottom);
        }

        // Using the same numbers, position 1 with offset 0.5 gives a left edge of 80 + 1.5 × 15 =
        // 102.5, which is truncated to 102.
        activeDot.layout(
            (int) (dotLeft + (position + positionOffset) * (dotSize + dotMargin)),
            dotTop,
            (int) (dotLeft + dotSize + (position + positionOffset) * (dotSize + dotMargin)),
            dotBottom
        );
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's specs are ignored. With AT_MOST, getDefaultSize returns the spec size, so
        // the view is always exactly dots plus padding. Without dots the content width is 0.
        int width = MeasureSpec.makeMeasureSpec(
            Math.max(0, (count * (dotSize + dotMargin)) - dotMargin) + getPaddingLeft() + getPaddingRight(),
            MeasureSpec.AT_MOST
        );

        int height = MeasureSpec.makeMeasureSpec(
            dotSize + getPaddingTop() + getPaddingBottom(),
            MeasureSpec.AT_MOST
        );

        int w = getDefaultSize(getSuggestedMinimumWidth(), width);
        int h = getDefaultSize(getSuggestedMinimumHeight(), height);
        setMeasuredDimension(w, h);
    }

    public void setPageSelectedListener(OnPageSelectedListener pageSelectedListener) {
        this.pageSelectedListener = pageSelectedListener;
    }

    private View createDot(int drawableRes) {
        View dot = new View(context);
        // These children are never measured here; onLayout sets their bounds directly.
        dot.setLayoutParams(new LayoutParams(dotSize, dotSize));
        addView(dot);
        dot.setBackground(getResources().getDrawable(drawableRes));
        return dot;
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        if (attrs != null) {
            // The indexes 0 to 3 read the styleable entries; each missing attribute falls back to
            // the default resource. The TypedArray is recycled in finally, even if reading throws.
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, AppStyleables.PagerIndicator, 0, 0);
            try {
                selectedDotRes = a.getResourceId(0, R.drawable.view_pager_dot_indicator_selected);
                dotRes = a.getResourceId(1, R.drawable.view_pager_dot_indicator);
                dotSize = a.getDimensionPixelSize(3, (int) getResources().getDimension(R.dimen.dot_indicator_size));
                dotMargin = a.getDimensionPixelSize(2, (int) getResources().getDimension(R.dimen.dot_indicator_margin));
            } finally {
                a.recycle();
            }
        } else {
            selectedDotRes = R.drawable.view_pager_dot_indicator_selected;
            dotRes = R.drawable.view_pager_dot_indicator;
            dotSize = (int) getResources().getDimension(R.dimen.dot_indicator_size);
            dotMargin = (int) getResources().getDimension(R.dimen.dot_indicator_margin);
        }

        // In the layout editor preview, 13 dots are shown.
        if (isInEditMode()) {
            setCount(13);
            onPageSelected(1);
        }
    }

    public interface OnPageSelectedListener {
        void onPageSelected(int position);
    }
}
