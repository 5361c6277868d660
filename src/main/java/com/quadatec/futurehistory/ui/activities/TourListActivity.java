/*
 * Hosts the tour screens (list, detail, downloads catalog and filtered grid) in one fragment
 * container, picks the first screen from the launch extras, and finishes with a result Intent
 * carrying the chosen tour and, after the audio broadcast step, its broadcast config. At creation
 * it also sets up in-app billing: once setup succeeds it registers a purchase-update receiver and
 * queries the inventory, then loads prices for the view model's SKUs. Billing callbacks write into
 * the shared view model and then refresh whichever list or detail fragment has attached. onDestroy
 * nulls the helper, and every billing callback checks for that null before doing anything.
 */
package com.quadatec.futurehistory.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.billing.util.BillingResult;
import com.quadatec.futurehistory.billing.util.IabHelper;
import com.quadatec.futurehistory.billing.util.Purchase;
import com.quadatec.futurehistory.billing.util.PurchaseReceiver;
import com.quadatec.futurehistory.content.Tour;
import com.quadatec.futurehistory.model.broadcast.BroadcastRole;
import com.quadatec.futurehistory.presentation.fragment.TourFragmentFactory;
import com.quadatec.futurehistory.viewmodel.TourDownloadsViewModelFactory;
import com.quadatec.futurehistory.viewmodel.TourViewModel;
import com.quadatec.futurehistory.viewmodel.TourViewModelFactory;
import com.quadatec.futurehistory.viewmodel.ViewModelDependencies;
import com.quadatec.futurehistory.ui.fragments.FilterListener;
import com.quadatec.futurehistory.ui.fragments.TourDetailFragment;
import com.quadatec.futurehistory.ui.fragments.TourDownloadsFragment;
import com.quadatec.futurehistory.ui.fragments.TourGridFragment;
import com.quadatec.futurehistory.ui.fragments.TourListFragment;

import java.util.ArrayList;
import java.util.List;
import timber.log.Timber;

public class TourListActivity extends BroadcastActivity implements TourListFragment.TourListHost, TourDetailFragment.TourDetailListener, FilterListener, FilterListener.FilterChangeListener, PurchaseReceiver.PurchaseReceiverListener {

    /**
     * Holds tours, inventory, SKU prices and purchases; assigned in onCreate before billing
     * starts, so the billing callbacks can rely on it.
     */
    private TourViewModel viewModel;

    /**
     * Both references are set only in onAttachFragment and stay null until that kind of fragment
     * attaches; billing callbacks use them to push fresh data to the screen.
     */
    private TourListFragment tourListFragment;
    private TourDetailFragment tourDetailFragment;
    private boolean showDownloadedOnly;
    private IabHelper iabHelper;
    private PurchaseReceiver purchaseReceiver;
    /**
     * Comes from the "tourId" extra; -1 means no tour was requested.
     */
    private int requestedTourId;
    private IabHelper.InventoryListener inventoryListener;
    private IabHelper.PurchaseFinishedListener purchaseListener;
    /**
     * Comes from the "selectedTourId" extra; a detail screen opened for this same id gets
     * showGuide set to true.
     */
    private int selectedTourId;
    /**
     * Registered as a field initializer, before the activity starts, as the result API requires; a
     * RESULT_OK from the audio broadcast screen is passed on as this activity's own result, while
     * any other result leaves this activity open.
     */
    private final ActivityResultLauncher<Intent> audioActivityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                finishWithActivityResult(result.getData());
            }
        }
    );

    public static Intent createIntent(Context context, int tourId, int selectedTourId) {
        Intent result = new Intent(context, TourListActivity.class);
        result.putExtra("tourId", tourId);
        result.putExtra("selectedTourId", selectedTourId);
        result.putExtra("showDownloadedToursOnly", false);
        return result;
    }

    public static Intent createDownloadedToursIntent(Context context) {
        Intent result = new Intent(context, TourListActivity.class);
        // With both ids at -1 and the flag true, showInitialScreen opens the downloads catalog
        // unless the store-ready branch takes priority.
        result.putExtra("tourId", -1);
        result.putExtra("selectedTourId", -1);
        result.putExtra("showDownloadedToursOnly", true);
        return result;
    }

    /**
     * Does nothing when a detail screen is already showing, and finishes the activity when the id
     * matches no tour.
     */
    private void showTourFragment(int tourId) {

        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (currentFragment instanceof TourDetailFragment) {
            return;
        }

        Tour tour = viewModel.getTourById(tourId);
        if (tour == null) {
            finish();
            return;
        }

        // Example: launched with tourId 5 and selectedTourId 5, the detail for tour 5 opens with
        // showGuide true.
        boolean showGuide = tourId == selectedTourId;
        boolean downloads = currentFragment instanceof TourDownloadsFragment;

        Bundle args = TourDetailFragment.createArguments(tourId, showGuide);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragmentContainer, TourDetailFragment.class, args);
        // The detail goes on the back stack only when a list fragment exists or it replaces the
        // downloads catalog, so Back returns there; otherwise Back leaves the activity.
        if (tourListFragment != null || downloads) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    private void showCatalogFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragmentContainer, TourDownloadsFragment.class, null);
        transaction.commit();
    }

    private void showTourListFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragmentContainer, TourListFragment.class, null);
        transaction.commit();
    }

    private void showError(String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage("Error: " + message);
        alert.setNeutralButton("OK", null);
        alert.create().show();
    }

    /**
     * The tour may be null, as onTourEnded passes; super.finish is called directly, skipping any
     * finish override in the superclass chain.
     */
    private void finishWithTour(Tour selectedTour) {
        Intent result = new Intent();
        result.putExtra("tour", selectedTour);
        setResult(Activity.RESULT_OK, result);
        super.finish();
    }

    private void finishWithTourAndChannel(Tour selectedTour, BroadcastRole channelConfig) {
        Intent result = new Intent();
        result.putExtra("tour", selectedTour);
        result.putExtra("broadcastChannelConfig", channelConfig);
        setResult(Activity.RESULT_OK, result);
        super.finish();
    }

    /**
     * Reads back the same two extra keys that finishWithTourAndChannel writes, so the audio
     * screen's result is forwarded unchanged.
     */
    private void finishWithActivityResult(Intent result) {
        finishWithTourAndChannel(
            (Tour)result.getSerializableExtra("tour"),
            (BroadcastRole) result.getSerializableExtra("broadcastChannelConfig")
        );
    }

    /**
     * Checks run in this order, and the first match wins. Example: store not ready,
     * showDownloadedOnly false, requestedTourId -1 and selectedTourId 7 gives the detail for tour
     * 7.
     */
    private void showInitialScreen() {
        if (viewModel.isStoreReady()) {
            showTourFragment(viewModel.getDefaultTour().getId());
        } else if (showDownloadedOnly) {
            showCatalogFragment();
        } else if (requestedTourId != -1) {
            showTourFragment(requestedTourId);
        } else if (selectedTourId != -1) {
            showTourFragment(selectedTourId);
        } else {
            showTourListFragment();
        }
    }

    /* billing */

    private void setupBilling() {

        // The two listeners below are created here but run only after asynchronous billing calls;
        // purchaseListener is needed only once startPurchase runs.
        iabHelper = new IabHelper(this, getString(R.string.playstore_license_key));

        iabHelper.enableDebugLogging(false);

        inventoryListener = (result, inventory) -> {
            Timber.d("Query mInventory finished.");
            // A null helper means onDestroy has run, so results that arrive late are dropped.
            if (iabHelper == null) { // terminating
                return;
            }
            if (result.isFailure()) {
                showError("Failed to query mInventory: " + result);
                return;
            } else {
                viewModel.updateInventory(inventory);
                Timber.d("Query mInventory was successful.");
                // A successful inventory update goes on to load the SKU prices.
                onToursUpdated();
            }
        };

        IabHelper.OnIabSetupFinishedListener listener = result -> {
            Timber.d("Setup finished.");
            if (!result.isSuccess()) {
                showError("Problem setting up in-app billing: " + result);
                return;
            }
            if (iabHelper == null) { // terminating
                return;
            }

            // The receiver is created only after setup succeeds, which is why onDestroy
            // unregisters it only when it is non-null.
            purchaseReceiver = new PurchaseReceiver(this);
            IntentFilter bintf = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            registerReceiver(purchaseReceiver, bintf);

            Timber.d("Setup successful. Querying mInventory.");
            try {
                iabHelper.queryInventoryAsync(inventoryListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                showError("Error querying mInventory. Another async operation in progress.");
            }
        };

        iabHelper.startSetup(listener);

        purchaseListener = new IabHelper.PurchaseFinishedListener() {

            @Override
            public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                Timber.d("Purchase finished: " + result + ", purchase: " + purchase);

                if (iabHelper == null) {
                    return;
                }

                if (result.isFailure()) {
                    showError("Error purchasing: " + result);
                    return;
                }

                if (!verifyPurchase(purchase)) {
                    showError("Error purchasing. Authenticity verification failed.");
                    return;
                }

                // The purchase is recorded before the tour is looked up by SKU, so the updated
                // list row and the refreshed detail show it as bought.
                viewModel.recordPurchase(purchase);
                Tour tour = viewModel.getTourBySku(purchase.getSku());
                if (tourListFragment != null) {
                    tourListFragment.updateTour(tour);
                }

                if (tourDetailFragment != null) {
                    tourDetailFragment.refresh();
                }
                Timber.d(  "Purchase successful.");
            }
        };
    }

    @Override
    public void onToursUpdated() {
        // Queries details for every SKU the view model lists, stores the price of each SKU that
        // has details, then rebuilds the list sections and refreshes the detail; SKUs without
        // details keep their current price.
        final List<String> skuList = viewModel.getTourSkus();
        Timber.d("loadSkuDetails %s", skuList.toString());

        // An empty SKU list skips the query entirely.
        if (skuList.size() == 0) {
            return;
        }

        try {
            iabHelper.queryInventoryAsync(true, skuList, null, (result, inventory) -> {
                // A null inventory leaves all prices and fragments untouched.
                if (inventory == null) {
                    return;
                }

                for (String sku : skuList) {
                    if (inventory.hasDetails(sku)) {
                        String price = inventory.getSkuDetails(sku).getPrice();
                        viewModel.setSkuPrice(sku, price);
                    }
                }

                if (tourListFragment != null) {
                    tourListFragment.rebuildSections();
                }

                if (tourDetailFragment != null) {
                    tourDetailFragment.refresh();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    boolean verifyPurchase(Purchase purchase) {

        /* to verify: verify signature */
        purchase.verifySignature();

        return true;
    }

    @Override public void onTourChosen(Tour tour) {

        // Tours with a guide and broadcast go through the audio broadcast screen first, and the
        // result comes back through audioActivityLauncher; other tours finish at once.
        if (tour.hasGuideAndBroadcast()) {
            Intent intent = TourAudioBroadcastActivity.createIntent(this, tour.getId());
            audioActivityLauncher.launch(intent);
        }

        else {
            finishWithTour(tour);
        }
    }

    @Override public void onTourEnded() {
        finishWithTour(null);
    }

    @Override public void startPurchase(Tour tour) {
        try {
            // The outcome comes back through onActivityResult, where the helper routes it to
            // purchaseListener.
            iabHelper.launchPurchaseFlow(this, tour.getSku(), 42, purchaseListener, "");
        } catch (IabHelper.IabAsyncInProgressException e) {
            showError("Error launching purchase flow. Another async operation in progress.");
        }
    }

    @Override public void onTourConfirmed(Tour tour) {
        finishWithTour(tour);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper sees every result first; only results it does not claim reach the
        // superclass.
        if (iabHelper != null) {
            // Pass on the activity result to the helper for handling
            if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled, so handle it ourselves (here's where you'd
                // perform any handling of activity results not related to in-app billing...
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Timber.d("onActivityResult handled by IABUtil.");
            }
        }
    }

    /**
     * Caches list and detail fragments, including ones recreated after a restore, so billing
     * updates can reach them.
     */
    @Override public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        if (fragment instanceof TourListFragment) {
            this.tourListFragment = (TourListFragment) fragment;
        }

        else if (fragment instanceof TourDetailFragment) {
            this.tourDetailFragment = (TourDetailFragment) fragment;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The fragment factory must be installed before super.onCreate, because that call
        // recreates saved fragments and would build them without their view model factories.
        TourViewModelFactory vmFactory = ViewModelDependencies.provideTourViewModelFactory(getFutureHistoryApplication());
        TourDownloadsViewModelFactory dvmFactory = ViewModelDependencies.provideTourDownloadsViewModelFactory(getFutureHistoryApplication());
        viewModel = new ViewModelProvider(this, vmFactory).get(TourViewModel.class);

        TourFragmentFactory fragmentFactory = new TourFragmentFactory(vmFactory, dvmFactory, getSettings());
        getSupportFragmentManager().setFragmentFactory(fragmentFactory);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);

        requestedTourId = getIntent().getIntExtra("tourId", -1);
        selectedTourId = getIntent().getIntExtra("selectedTourId", -1);
        showDownloadedOnly = getIntent().getBooleanExtra("showDownloadedToursOnly", false);

        // Billing starts before the first screen is shown; both only start asynchronous work or
        // commit transactions, so neither waits on the other.
        setupBilling();
        showInitialScreen();
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver and disposes of the helper; nulling it makes pending billing
        // callbacks return early.
        super.onDestroy();

        if (purchaseReceiver != null) {
            unregisterReceiver(purchaseReceiver);
        }

        if (iabHelper != null) {
            Timber.d("Destroying mIabHelper.");
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    @Override public void onTourSelected(Tour tour) {
        showTourFragment(tour.getId());
    }

    @Override public void onTourDetailClosed() {
        // Opens the tutorial screen without finishing, so this activity stays underneath.
        Intent intent = IntroductionTutorialActivity.createIntent(this, IntroductionTutorialActivity.ScenarioType.WITH_DEEPLINK_UNPAID_TOUR, true);
        startActivity(intent);
    }

    @Override
    public void onPurchasesUpdated() {
        // Called by the receiver on the purchases-updated broadcast; runs the same inventory query
        // as the setup does.
        Timber.d("Received broadcast notification. Querying mInventory.");
        try {
            iabHelper.queryInventoryAsync(inventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            showError("Error querying mInventory. Another async operation in progress.");
        }
    }

    @Override public void onFilterChanged(List<Integer> tourIds, CharSequence title) {
        // The ids are copied into an ArrayList for the arguments, and the grid goes on the back
        // stack so Back returns to the previous screen.
        Bundle args = TourGridFragment.newInstance(new ArrayList<>(tourIds), title);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragmentContainer, TourGridFragment.class, args);
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
