/*
 * Holds what one guide tooltip needs: the view to anchor to, its text and a gravity value for the
 * tooltip builder.
 */
package com.quadatec.futurehistory.guide;

import android.view.View;

public class GuideTarget {
    public View target;
    public String text;
    public int position;

    public GuideTarget(View target, String text, int position) {
        this.target = target;
        this.text = text;
        this.position = position;
    }
}
