/*
 * Shows a sight's base image in a touch-enabled image view, loaded through Glide, with the sight's
 * title in the toolbar. Each tap on the image hides or shows the toolbar, and the zoomed flag
 * records which state the toolbar is in.
 */
package com.quadatec.futurehistory.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bumptech.glide.Glide;
import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.content.Sight;
import com.quadatec.futurehistory.ui.views.TouchImageView;

public class SightZoomActivity extends AudioPlayerActivity {

    private Sight sight;
    /**
     * True while the toolbar is hidden; the screen opens with the toolbar shown.
     */
    private boolean zoomed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sight_zoom);

        sight = (Sight) getIntent().getSerializableExtra("sight");

        bindViews();
    }

    private void bindViews() {
        super.setupToolbarTitle(sight.displayTitleFor(this, getSightsManager()));

        TouchImageView touchImageView = findViewById(R.id.touch_image_view);
        // A tap switches the toolbar, not the image scale.
        touchImageView.setOnClickListener(view -> toggleZoom());

        // Glide loads the file asynchronously and ties the request to this activity's lifecycle.
        Glide.with(this)
                      .load(sight.getBaseImageFile(this))
                      .into(touchImageView);
    }

    public static Intent createIntent(final Context context, final Sight sight) {
        Intent intent = new Intent(context, SightZoomActivity.class);

        intent.putExtra("sight", sight);

        return intent;
    }

    private void toggleZoom() {
        if (zoomed) {
            zoomed = false;

            super.showToolbar();
        } else {
            zoomed = true;

            super.hideToolbar();
        }
    }

    @Override
    public Sight getAudioSource() {
        return sight;
    }

}
