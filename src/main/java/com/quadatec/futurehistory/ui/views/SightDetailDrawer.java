/*
 * Builds a scrolling drawer of action buttons for a sight from an inflated layout. Each button's
 * click sends its view id to a SightActionListener, so the receiver tells actions apart by id.
 * Build-flavor checks decide whether the AR experience button and a second AR button are shown.
 * The listener comes from setListener and must be set before any button is tapped.
 */
package com.quadatec.futurehistory.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.support.BuildFlavor;
import com.quadatec.futurehistory.ui.views.buttons.ToolbarIconButton;

public class SightDetailDrawer extends ScrollView {
    private ToolbarIconButton arButton;
    private SightActionListener listener;

    public SightDetailDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Disables the button as well as hiding it, so it takes no clicks.
     */
    private void hideArButton() {
        arButton.setVisibility(GONE);
        arButton.setEnabled(false);
    }

    private void initViews() {
        inflate(getContext(), R.layout.sight_detail_drawer, this);
        LinearLayout content = (LinearLayout) findViewById(R.id.sight_detail_drawer_content);

        ToolbarIconButton infoButton = (ToolbarIconButton) findViewById(R.id.sight_detail_menu_info);
        // Reads the listener when the click happens, not when the handler is added, so setListener
        // may come after construction.
        infoButton.setOnClickListener(v -> listener.onActionSelected(v.getId()));

        ToolbarIconButton directionsButton = (ToolbarIconButton) findViewById(R.id.sight_detail_menu_directions);
        directionsButton.setOnClickListener(v -> listener.onActionSelected(v.getId()));

        ToolbarIconButton shareButton = (ToolbarIconButton) findViewById(R.id.sight_detail_menu_share);
        shareButton.setOnClickListener(v -> listener.onActionSelected(v.getId()));

        ToolbarIconButton arExperienceButton = (ToolbarIconButton) findViewById(R.id.sight_detail_menu_augmented_reality);
        arExperienceButton.setOnClickListener(v -> listener.onActionSelected(v.getId()));
	    // GONE, unlike INVISIBLE, also frees the button's space in the row.
	    if(BuildFlavor.hasArExperience()) {
		    arExperienceButton.setVisibility(VISIBLE);
	    } else {
		    arExperienceButton.setVisibility(GONE);
	    }

        arButton = (ToolbarIconButton) findViewById(R.id.sight_detail_tmp_ar_extension);

        // The second AR button is shown only in the dev flavor, and gets its click handler only in
        // showArButton.
        if(BuildFlavor.isDevFlavor()) {
            showArButton();
        } else {
            hideArButton();
        }
    }

    private void showArButton() {
        arButton.setVisibility(VISIBLE);
        arButton.setEnabled(true);
        arButton.setOnClickListener(v -> listener.onActionSelected(v.getId()));
    }

    public void setListener(SightActionListener listener) {
        this.listener = listener;
    }

    public interface SightActionListener {
        void onActionSelected(int actionId);
    }
}
