/*
 * Inflates its own buttons, forwards every tap to one BottomMenuListener, and keeps a menuShown
 * flag next to its slide animation. hide clears the flag and slides the bar down by its height.
 * show sets the flag, makes the bar visible and slides it back, then calls onShown when that
 * animation ends. Because the flag is read again at the end, a hide that arrives while the bar is
 * still sliding in suppresses onShown.
 */
package com.quadatec.futurehistory.ui.views.sights;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.quadatec.futurehistory.R;

/**
 * The bottom bar of the sight detail screen: audio, video, map, zoom, text and more. It slides
 * down out of view when the screen collapses and reports when it is fully shown again.
 */
public class SightDetailBottomMenuView extends LinearLayout {

    public interface BottomMenuListener {
        void onAudioClick();

        void onVideoClick();

        void onMapClick();

        void onZoomInClick();

        void onTextClick();

        void onMoreClick();

        /**
         * The bar has finished sliding in.
         */
        void onShown();
    }

    private BottomMenuListener listener;
    private View audioButton;
    private View videoButton;
    private View mapButton;
    private boolean menuShown = true;

    public SightDetailBottomMenuView(Context context) {
        super(context);
        inflateViews();
    }

    public SightDetailBottomMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateViews();
    }

    private void inflateViews() {
        setOrientation(HORIZONTAL);
        inflate(getContext(), R.layout.view_sight_detail_bottom_menu, this);
        audioButton = findViewById(R.id.bottom_menu_audio);
        videoButton = findViewById(R.id.bottom_menu_video);
        mapButton = findViewById(R.id.bottom_menu_map);

        // The handlers read the listener field at click time, so setListener can be called after
        // inflation.
        audioButton.setOnClickListener(v -> listener.onAudioClick());
        videoButton.setOnClickListener(v -> listener.onVideoClick());
        mapButton.setOnClickListener(v -> listener.onMapClick());
        findViewById(R.id.bottom_menu_zoom).setOnClickListener(v -> listener.onZoomInClick());
        findViewById(R.id.bottom_menu_text).setOnClickListener(v -> listener.onTextClick());
        findViewById(R.id.bottom_menu_more).setOnClickListener(v -> listener.onMoreClick());
    }

    /**
     * Must be set before the first click.
     */
    public void setListener(BottomMenuListener listener) {
        this.listener = listener;
    }

    public void show() {
        menuShown = true;
        setVisibility(VISIBLE);
        animate().translationY(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The animator listener is removed once it has fired, so later animations of this
                // view do not call it again.
                animate().setListener(null);
                if (menuShown && listener != null) {
                    listener.onShown();
                }
            }
        });
    }

    public void hide() {
        menuShown = false;
        // Clearing the listener keeps the end of this slide-out from reporting onShown.
        animate().translationY(getHeight()).setListener(null);
    }

    public boolean isMenuShown() {
        return menuShown;
    }

    public View getMapMenuItem() {
        return mapButton;
    }

    public void setAudioButtonVisible(boolean visible) {
        audioButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Marks the audio button while audio plays.
     */
    public void setAudioButtonActivated(boolean activated) {
        audioButton.setActivated(activated);
        // Inactive audio stays visible but dimmed to 70% opacity.
        audioButton.setAlpha(activated ? 1f : 0.7f);
    }

    public void setVideoButtonVisible(boolean visible) {
        videoButton.setVisibility(visible ? VISIBLE : GONE);
    }
}
