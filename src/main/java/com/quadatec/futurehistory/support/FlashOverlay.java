/*
 * Flashes the whole screen in the accent colour. A full-size view is added on top of the
 * activity's content, fades in over 200 ms, fades out over the next 400 ms, and removes itself
 * when the fade-out ends.
 */
package com.quadatec.futurehistory.support;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import androidx.core.content.ContextCompat;

import com.quadatec.futurehistory.R;

public class FlashOverlay {

    public static void flashScreen(final Activity activity) {
        final ViewGroup viewGroup = (ViewGroup)activity.findViewById(android.R.id.content);
        final View view = new View(activity);
        view.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorAccent));
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);
        viewGroup.addView(view);

        final AnimationSet animationSet = new AnimationSet(false);
        Animation alphaAnimation = new AlphaAnimation(0f, 0.9f);
        alphaAnimation.setDuration(200);
        alphaAnimation.setFillAfter(true);
        animationSet.addAnimation(alphaAnimation);
        Animation fadeOut = new AlphaAnimation(0.9f, 0f);
        fadeOut.setDuration(400);
        fadeOut.setStartOffset(200);
        fadeOut.setFillAfter(true);
        animationSet.addAnimation(fadeOut);
        // The listener sits on fadeOut, which ends last, so the view is removed only after the
        // whole flash.
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removing the view keeps repeated flashes from piling up overlays in the content
                // group.
                viewGroup.removeView(view);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animationSet);
    }
}
