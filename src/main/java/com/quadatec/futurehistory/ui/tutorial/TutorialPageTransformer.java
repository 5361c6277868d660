/*
 * Sets each tutorial page's opacity from its swipe offset. The page is opaque when centred, fades
 * linearly, and is fully transparent at one page width or more.
 */
package com.quadatec.futurehistory.ui.tutorial;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Fades the tutorial pages in and out while they are swiped.
 */
public class TutorialPageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        // position is -1 for the page just left of the screen, 0 for the centred page and 1 for the
        // one to the right.
        page.setAlpha(Math.max(0f, 1f - Math.abs(position)));
    }
}
