/*
 * Opens the detail screen for a sight picked by the integer "nodeId" intent extra. onCreate builds
 * the views, registers the activity with the sights manager as both listener and load callback,
 * then calls startLoading. A cached sight opens at once; otherwise loadSight is requested and
 * onSuccess, onError or onCancel report back. The isLoading flag blocks a second request while one
 * is running, and each failure path clears it and shows a retry link that calls startLoading
 * again.
 */
package com.quadatec.futurehistory.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.data2.SightsManager;
import com.quadatec.futurehistory.content.Sight;
import com.quadatec.futurehistory.content.SightCluster;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the node given by the "nodeId" intent extra and opens its detail screen
 * once it is available. If loading fails, an error message is shown.
 */
public class LinkToNodeActivity extends BaseActivity implements
        SightsManager.LoadCallback,
        SightsManager.SightsListener {
    private SightsManager nodeRepository;
    private int nodeId;
    private boolean isLoading;

    // Network operation related views.
    private View loadProgress;
    private TextView loadText;
    private TextView retryText;

    private void startLoading() {
        // A retry tap or a repeated call while a request is outstanding returns here, so only one
        // load runs at a time.
        if (isLoading) {
            return;
        }

        isLoading = true;

        loadProgress.setVisibility(View.VISIBLE);
        // A null result means the sight is not held yet and must be fetched; the callback then
        // decides what is shown.
        if (nodeRepository.sightById(nodeId) == null) {
            nodeRepository.loadSight(nodeId, this);
        } else {
            openSightDetail();
        }
    }

    // region Initialization
    private void initViews() {
        setContentView(R.layout.activity_link_to_node);

        loadProgress = findViewById(R.id.node_link_load_progress);
        loadText = findViewById(R.id.node_link_load_text);
        retryText = findViewById(R.id.node_link_load_retry);

        loadText.setText(R.string.node_link_loading);
        retryText.setOnClickListener(v -> {
            retryText.setVisibility(View.INVISIBLE);
            startLoading();
        });
    }

    // endregion

    // region Helpers
    private void openSightDetail() {
        final Sight sight = nodeRepository.sightById(nodeId);
        // If the id still maps to no sight, nothing is started and the screen stays as it is.
        if (sight != null) {
            final SightCluster cluster = nodeRepository.clusterOf(sight);
            // A clustered sight opens with every point of its cluster, so the detail screen can
            // page through them; an unclustered one gets a one-item list.
            List<Sight> all = new ArrayList<>();
            if (cluster != null) {
                all = cluster.getPoints();
            } else {
                all.add(sight);
            }
            // The position of the requested sight in that list, e.g. points with ids 7, 12 and 9
            // and nodeId 12 give index 1; with no match it stays 0.
            int index = 0;
            for (int i = 0; i < all.size(); i++) {
                if (sight.getId() == all.get(i).getId()) {
                    index = i;
                }
            }

            final Intent intent = SightDetailActivity.createIntent(this, all, index);
            // An existing detail screen in the task is reused, with the activities above it
            // removed.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    // endregion

    // region Overrides / Implementation
    // LoadCallback
    @Override
    public void onError() {
        isLoading = false;
        loadText.setText(R.string.load_data_error_loading_data);

        loadText.setVisibility(View.VISIBLE);
        loadProgress.setVisibility(View.GONE);
        retryText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCancel() {
        // Both failure paths clear isLoading so the retry link can start a new request; only the
        // message differs.
        isLoading = false;
        loadText.setText(R.string.load_data_network_error);

        loadText.setVisibility(View.VISIBLE);
        loadProgress.setVisibility(View.GONE);
        retryText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onError(String s) {
        // The message is dropped and the generic error state is shown.
        onError();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();

        // Without the extra, -1 is used as the id.
        nodeId = getIntent().getIntExtra("nodeId", -1);

        nodeRepository = getSightsManager();
        nodeRepository.setListener(this);
        nodeRepository.setLoadCallback(this);

        startLoading();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isLoading", isLoading);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSuccess() {
        isLoading = false;
        openSightDetail();
    }
    // endregion

    /// SightsListener
    @Override
    public void onSorted() {

    }

    @Override
    public void onSights(final List<Sight> sights) {
    }
}
