/*
 * Inflates its own button layout and keeps one expanded flag. The flag drives the eye button's
 * activated state, the visibility of the action column, and the onExpand and onCollapse callbacks.
 * init installs all click handlers, and each action collapses the menu first and then reports the
 * request. show and hide move the whole view vertically with a translation animation.
 */
package com.quadatec.futurehistory.ui.views.sights;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.quadatec.futurehistory.R;

/**
 * The eye button of the sight detail screen. Tapping it expands a column of actions (AR, zoom,
 * video) above it; tapping again, or picking an action, collapses it.
 */
public class EyeMenuView extends LinearLayout {

    public interface EyeMenuListener {
        void onExpand();

        void onCollapse();

        void onArRequested();

        void onZoomRequested();

        void onVideoRequested();
    }

    private EyeMenuListener listener;
    private View eyeButton;
    private View itemsContainer;
    private View videoButton;
    private boolean expanded;

    public EyeMenuView(Context context) {
        super(context);
        inflateViews();
    }

    public EyeMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateViews();
    }

    private void inflateViews() {
        setOrientation(VERTICAL);
        inflate(getContext(), R.layout.view_eye_menu, this);
        eyeButton = findViewById(R.id.eye_menu_button);
        itemsContainer = findViewById(R.id.eye_menu_items);
        videoButton = findViewById(R.id.eye_menu_video);
        // The column starts hidden, which matches expanded starting as false.
        itemsContainer.setVisibility(GONE);
    }

    /**
     * Wires the buttons to the listener; must run before the first tap.
     */
    public void init(EyeMenuListener listener) {
        this.listener = listener;
        eyeButton.setOnClickListener(v -> {
            if (expanded) {
                collapse();
            } else {
                expand();
            }
        });
        findViewById(R.id.eye_menu_ar).setOnClickListener(v -> {
            collapse();
            // Collapse runs before the request, so the listener gets onCollapse first and then the
            // action.
            listener.onArRequested();
        });
        findViewById(R.id.eye_menu_zoom).setOnClickListener(v -> {
            collapse();
            listener.onZoomRequested();
        });
        videoButton.setOnClickListener(v -> {
            collapse();
            listener.onVideoRequested();
        });
    }

    public View getEyeMenuButton() {
        return eyeButton;
    }

    public boolean isExpanded() {
        return expanded;
    }

    private void expand() {
        expanded = true;
        eyeButton.setActivated(true);
        itemsContainer.setVisibility(VISIBLE);
        if (listener != null) {
            listener.onExpand();
        }
    }

    public void collapse() {
        // Calling collapse while already collapsed does nothing, so onCollapse is never reported
        // twice in a row.
        if (!expanded) {
            return;
        }
        expanded = false;
        eyeButton.setActivated(false);
        itemsContainer.setVisibility(GONE);
        if (listener != null) {
            listener.onCollapse();
        }
    }

    /**
     * Slides the menu back in from below the screen edge.
     */
    public void show() {
        setVisibility(VISIBLE);
        // The view is made visible before the animation starts, so it can be seen sliding back in.
        animate().translationY(0);
    }

    /**
     * Collapses the menu and slides it out below the bottom edge.
     */
    public void hide() {
        collapse();
        View parent = (View) getParent();
        // Moving by the distance from this view's top to the bottom of its parent pushes it fully
        // below the parent, and without a parent its own height is used. For example, a parent
        // 1800 high with this view's top at 1500 gives 300.
        float distance = parent != null ? parent.getHeight() - getTop() : getHeight();
        animate().translationY(distance);
    }

    public void showVideoButtons() {
        videoButton.setVisibility(VISIBLE);
    }

    public void hideVideoButtons() {
        videoButton.setVisibility(GONE);
    }
}
