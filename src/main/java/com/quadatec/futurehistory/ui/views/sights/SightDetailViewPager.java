/*
 * A ViewPager that can stop swiping while code can still change the page. The pagingEnabled flag
 * gates both touch entry points: with it false, the pager neither takes gestures from its children
 * nor scrolls itself. goToPreviousItem and goToNextItem still move the pager, with animation,
 * through setCurrentItem. They rely on getPreviousItem and getNextItem, which return -1 at the
 * edges, so callers can use those two to decide whether a button has anywhere to go.
 */
package com.quadatec.futurehistory.ui.views.sights;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.quadatec.futurehistory.content.Sight;
import com.quadatec.futurehistory.ui.views.tourlist.SightPagerAdapter;

/**
 * The sight detail pager. Swiping can be switched off (a plain sight list shows only its start
 * position); the previous/next buttons still page through code.
 */
public class SightDetailViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public SightDetailViewPager(Context context) {
        super(context);
    }

    public SightDetailViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    public boolean isPagingEnabled() {
        return pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When paging is off, super is never called and false is returned, so the pager never
        // starts a drag and touches reach the page's own views.
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The && skips super entirely when paging is off, and false tells the parent the touch was
        // not consumed; at position 0 of a two-page pager nothing scrolls.
        return pagingEnabled && super.onTouchEvent(ev);
    }

    /**
     * @return the position before the current one, or -1 at the first page.
     */
    public int getPreviousItem() {
        int previous = getCurrentItem() - 1;
        return previous >= 0 ? previous : -1;
    }

    /**
     * @return the position after the current one, or -1 at the last page (or without adapter).
     */
    public int getNextItem() {
        int next = getCurrentItem() + 1;
        return getAdapter() != null && next < getAdapter().getCount() ? next : -1;
    }

    public void goToPreviousItem() {
        int previous = getPreviousItem();
        if (previous != -1) {
            setCurrentItem(previous, true);
        }
    }

    public void goToNextItem() {
        int next = getNextItem();
        if (next != -1) {
            setCurrentItem(next, true);
        }
    }

    /**
     * The sight of the current page; the adapter must be a {@link SightPagerAdapter}.
     */
    public Sight getCurrentSightVo() {
        return ((SightPagerAdapter) getAdapter()).getSight(getCurrentItem());
    }
}
