/*
 * Loading screen that runs a chain of steps before opening the tour screen: app settings, in-app
 * billing setup and inventory query, then the tour list. loadData picks the first unfinished step
 * from dataLoaded, viewModel.isPurchased() and inventoryLoaded, and each step's callback calls
 * loadData again. Without connectivity the user is asked to continue offline, and loadOffline then
 * uses cached settings and an offline tour load. Errors show a message and a retry button that
 * restarts loadData.
 */
package com.quadatec.futurehistory.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.billing.util.IabHelper;
import com.quadatec.futurehistory.billing.util.PurchaseReceiver;
import com.quadatec.futurehistory.repository.Result;
import com.quadatec.futurehistory.data2.AppSettings;
import com.quadatec.futurehistory.content.Tour;
import com.quadatec.futurehistory.download.DownloadLauncher;
import com.quadatec.futurehistory.viewmodel.TourListViewModel;
import com.quadatec.futurehistory.viewmodel.TourListViewModelFactory;
import com.quadatec.futurehistory.viewmodel.ViewModelDependencies;
import com.quadatec.futurehistory.support.PlaceholdersKt;

import de.bjornson.custom.TypefaceTextView;

import network.connectivity.util.ConnectivityChecker;

import timber.log.Timber;

import java.util.List;

public class StartActivity extends BaseActivity implements PurchaseReceiver.PurchaseReceiverListener {

    private TypefaceTextView loadText;
    private TypefaceTextView retryButton;
    private View progressView;

    private IabHelper billingHelper;
    private IabHelper.InventoryListener inventoryListener;
    private AppSettings dataLoader;
    private AppSettings.SettingsCallback dataCallback;

    /**
     * Set in onStart and cleared in onStop. The offline dialog only appears while this is true.
     */
    private boolean inForeground = true;
    /**
     * Set by the tour observer on any result, including errors, and not by the billing listener.
     */
    private boolean inventoryLoaded;
    /**
     * Set only by a successful settings load; loading cached settings leaves it false.
     */
    private boolean dataLoaded;

    private TourListViewModel viewModel;

    private void showOfflineDialog() {
        // While the activity is stopped no dialog appears and the chain waits for a retry.
        if (inForeground) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.ask_to_start_offline_title).toUpperCase());
            builder.setMessage(R.string.ask_to_start_offline_message);
            // Not cancelable, so dismissing the dialog always leads to loadOffline.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.option_ok, (dialog, which) -> loadOffline());
            builder.create().show();
        }
    }

    @Override
    public void onBillingReady() {

    }

    public static Intent createIntent(Context context) {
        return new Intent(context, StartActivity.class);
    }

    public static Intent createIntentForTour(Context context, int tourId) {
        Intent intent = new Intent(context, StartActivity.class);

        // Read in navigateToMain, where -1 means no tour was requested.
        intent.putExtra("tourId", tourId);

        PlaceholdersKt.noopReset();

        return intent;
    }

    private void initViews() {
        loadText = findViewById(R.id.start_load_text);
        retryButton = findViewById(R.id.start_load_again);
        progressView = findViewById(R.id.start_load_progress);

        TourListViewModelFactory viewModelFactory = ViewModelDependencies.provideTourListViewModelFactory(getFutureHistoryApplication());
        // The provider scopes the view model to this activity, so it survives configuration
        // changes.
        viewModel = new ViewModelProvider(this, viewModelFactory).get(TourListViewModel.class);

        // Must come after the view model exists, since the observer reads it.
        observeTours();
    }

    private void setupBilling() {
        billingHelper = new IabHelper(this, this.getString(R.string.playstore_license_key));
        billingHelper.enableDebugLogging(false);

        inventoryListener = (result, inventory) -> {
            Timber.d("Query mInventory finished.");

            if (billingHelper == null) {
                return;
            }

            // A failed query shows a dialog and ends the chain; the progress view and text stay as
            // they were.
            if (result.isFailure()) {
                showBillingError("Failed to query mInventory: " + result);
                return;
            }

            Timber.d("Query mInventory was successful.");

            // The inventory goes to the view model first so that the following loadData sees the
            // updated purchase state.
            viewModel.onInventoryLoaded(inventory);

            loadData();
        };

        // Setup runs asynchronously, and the inventory is queried only after it has succeeded.
        billingHelper.startSetup(result -> {
            Timber.d("Setup finished.");

            if (!result.isSuccess()) {
                // Oh noes, there was a problem.
                showBillingError("Problem setting up in-app billing: " + result);
                return;
            }

            // Have we been disposed of in the meantime? If so, quit.
            if (billingHelper == null) {
                return;
            }

            // IAB is fully set up. Now, let's get an inventory of stuff we own.
            Timber.d("Setup successful. Querying mInventory.");

            try {
                billingHelper.queryInventoryAsync(inventoryListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                showBillingError("Error querying mInventory. Another async operation in progress.");
            }
        });
    }

    private void loadData() {
        // Connectivity is checked on every call, so each step and each retry needs the network.
        if (!ConnectivityChecker.isOnline(getApplicationContext())) {
            showOfflineDialog();
            return;
        }

        progressView.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);

        // Example of the chain: settings succeed, onSuccess calls loadData; if not purchased,
        // billing runs and calls loadData; then tours load and the observer calls loadData, which
        // reaches navigateToMain(false).
        if (!dataLoaded) {
            dataLoader.load(dataCallback, this.getApi());
            loadText.setText(this.getText(R.string.load_data_loading_settings));
        } else if (!viewModel.isPurchased()) {
            loadText.setText(this.getText(R.string.load_data_loading_tour_purchases));
            setupBilling();
        } else if (!inventoryLoaded) {
            loadText.setText(this.getText(R.string.load_data_loading_tours));

            viewModel.loadTours(false, true);
        } else {
            navigateToMain(false);
        }
    }

    private void observeTours() {
        viewModel.getToursLiveData().observe(this, new Observer<Result<List<Tour>>>() {
            @Override
            public void onChanged(Result<List<Tour>> listResult) {
                // Set before the result type is checked, so even Error or Failure counts as
                // loaded.
                inventoryLoaded = true;

                // An Empty result changes nothing on screen.
                if (listResult instanceof Result.Empty) {
                    return;
                }

                if (listResult instanceof Result.Success) {
                    getFutureHistoryApplication().setLocalToursAvailable(viewModel.hasLocalTours());

                    // In offline mode loadOffline sees inventoryLoaded true and navigates with the
                    // offline flag.
                    if (viewModel.isOfflineMode()) {
                        loadOffline();
                    } else {
                        loadData();
                    }

                } else if (listResult instanceof Result.Error) {
                    // An Error offers a retry; once the earlier steps are done, a retry now
                    // navigates instead of reloading tours, because inventoryLoaded is already
                    // true.
                    showLoadError(getString(R.string.load_data_error_loading_data));
                } else if (listResult instanceof Result.Failure) {
                    showLoadError(getString(R.string.load_data_network_error));

                    // loadOffline hides the error text again and, with inventoryLoaded now true,
                    // opens the tour screen offline.
                    loadOffline();
                }
            }
        });
    }

    private void showLoadError(String error) {
        loadText.setText(error);
        retryButton.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
    }

    private void navigateToMain(boolean offline) {
        final int tourId = getIntent().getIntExtra("tourId", -1);
        final boolean autoDownloadEnabled = getFutureHistoryApplication().isAutoDownloadEnabled();

        if (autoDownloadEnabled) {
            // Downloads are started before the next screen opens.
            viewModel.downloadAllTours(this, new DownloadLauncher());
        }

        // A requested tour takes precedence; otherwise the offline flag is passed along.
        startActivity(tourId != -1 ? TourToolbarActivity.createTourIntent(this, tourId) : TourToolbarActivity.createOfflineIntent(this, offline));
    }

    private void loadOffline() {
        loadText.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);

        if (!dataLoaded) {
            // Cached settings are used only if a fresh settings load never succeeded.
            dataLoader.loadCached();
        }

        if (!inventoryLoaded) {
            // The observer's result then sets inventoryLoaded and continues the chain.
            viewModel.loadTours(true, false);
        } else {
            navigateToMain(true);
        }
    }

    void showDialog(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message);

        alertDialogBuilder.setNeutralButton("OK", null);
        alertDialogBuilder.create().show();
    }

    void showBillingError(String message) {
        // Every billing error is logged, even when no dialog can be shown.
        Timber.e("**** TrivialDrive Error: %s", message);

        // No dialog is shown on an activity that is already finishing.
        if (!isFinishing()) {
            showDialog("Error: " + message);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        initViews();

        dataLoader = AppSettings.getInstance();

        dataLoader.init(getApplicationContext());

        dataCallback = new AppSettings.SettingsCallback() {
            @Override
            public void onError() {
                showLoadError(getString(R.string.load_data_error_loading_data));
            }

            @Override
            public void onCancel() {
                showLoadError(getString(R.string.load_data_network_error));
            }

            @Override
            public void onSuccess() {
                dataLoaded = true;

                // The listener is cleared before the chain continues.
                dataLoader.clearListener();

                loadData();
            }
        };

        // A retry re-enters the chain at the first unfinished step.
        retryButton.setOnClickListener((view) -> loadData());

        // Starts the chain; it must come after dataLoader and dataCallback are set, since the
        // first step uses both.
        loadData();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // From here on showOfflineDialog does nothing.
        inForeground = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        inForeground = true;
    }

}
