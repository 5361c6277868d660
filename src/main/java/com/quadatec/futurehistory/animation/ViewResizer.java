/*
 * Builds, but does not start, an animation that moves a view's layout width and height from their
 * start values to the targets. The caller must apply the returned Animation to the view itself,
 * and must handle null, which is returned when both sizes already match.
 */
package com.quadatec.futurehistory.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ViewResizer {
    private static long startOffset = 0;

    public static Animation animateResize(final View view, final int targetWidth, final int targetHeight, final int durationMillis) {
        // Takes the view's current size as the start and passes height before width, matching
        // buildResizeAnimation's parameter order.
        return buildResizeAnimation(view, targetHeight, view.getHeight(), targetWidth, view.getWidth(), durationMillis, startOffset);
    }

    public static Animation buildResizeAnimation(final View view, final int targetHeight, final int startHeight, final int targetWidth, final int startWidth, int durationMillis, long startDelay) {
        if (startHeight == targetHeight && startWidth == targetWidth) {
            return null;
        }

        final Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                // A linear step truncated to int: going from 100 to 300, time 0.5 gives 100 + 200
                // * 0.5 = 200.
                lp.height = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
                lp.width = (int) (startWidth + (targetWidth - startWidth) * interpolatedTime);
                view.invalidate();
                view.requestLayout();
            }
        };

        view.clearAnimation();
        animation.setStartOffset(startDelay);
        animation.setDuration(durationMillis);
        animation.setFillAfter(true);

        return animation;
    }
}
