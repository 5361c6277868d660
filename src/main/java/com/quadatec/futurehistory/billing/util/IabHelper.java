/*
 * Wraps the billing Binder interface in a listener-based API. startSetup binds to the service and
 * checks in-app support, and only its success sets setupDone, which every later operation
 * requires. Inventory queries run on a new thread that calls the service synchronously, pages
 * through owned purchases and batches the listing requests, then posts the answer to the main
 * looper. The purchase flow gets a buy PendingIntent, stores the listener and request code, and
 * completes when the activity forwards its result. The asyncOperation field, guarded by asyncLock,
 * enforces the one-at-a-time rule: startAsync claims it, and each path, on success or failure,
 * releases it through endAsync.
 */
package com.quadatec.futurehistory.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's helper for Play in-app billing, version 3 of the service API. It binds to the store's
 * billing service, checks that in-app items are supported, queries owned purchases and item
 * listings (on a background thread, answering on the main thread) and runs the purchase flow
 * (the store's buy screen, whose result the activity hands back through handleActivityResult).
 *
 * One asynchronous operation (an inventory query or a purchase flow) runs at a time; starting a
 * second one throws IabAsyncInProgressException. After dispose() no further results are delivered.
 */
public class IabHelper {

    // Response codes of the Play billing service.
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // The helper's own failure codes (negative, apart from the service's).
    public static final int HELPER_REMOTE_EXCEPTION = -1001;
    public static final int HELPER_BAD_RESPONSE = -1002;
    public static final int HELPER_SEND_INTENT_FAILED = -1004;
    public static final int HELPER_USER_CANCELLED = -1005;
    public static final int HELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final String VENDING_PACKAGE = "com.android.vending";
    /**
     * Sent with every service call; startSetup checks in-app support for exactly this version.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String ITEM_TYPE_SUBS = "subs";

    // Keys of the service's bundles and of the purchase result intent.
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    static final String DETAILS_LIST = "DETAILS_LIST";
    static final String BUY_INTENT = "BUY_INTENT";
    static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /** The service accepts at most this many skus per getSkuDetails call. */
    private static final int SKU_DETAILS_BATCH = 20;

    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        /** inventory is null when the query failed. */
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        /** purchase is null when the purchase failed or was cancelled. */
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    /** Thrown when an asynchronous operation is started while another one runs. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /** Carries a failed result out of the synchronous query steps. */
    private static final class IabException extends Exception {
        /**
         * Built from the same code and message, so the worker can hand it to the listener
         * unchanged.
         */
        final BillingResult result;

        IabException(int response, String message) {
            super(message);
            this.result = new BillingResult(response, message);
        }
    }

    private final Context context;
    private final String packageName;
    private final String base64PublicKey;
    /**
     * Answers are posted here, so inventory listeners always run on the main thread, whichever
     * thread finished the query.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean debugLogging;
    /**
     * Volatile because the worker thread reads these fields while the main thread writes them.
     */
    private volatile boolean setupDone;
    private volatile boolean disposed;
    private volatile IInAppBillingService service;
    private ServiceConnection connection;
    /**
     * True only when bindService succeeded; dispose unbinds only in that case.
     */
    private boolean bound;

    private final Object asyncLock = new Object();
    /**
     * The name stored here is quoted in the in-progress exception's message.
     */
    private String asyncOperation; // non-null while an asynchronous operation runs

    /**
     * Non-null only between a successful launch of the buy screen and handleActivityResult; its
     * presence is what lets handleActivityResult accept a result.
     */
    private PurchaseFinishedListener purchaseListener;
    private int purchaseRequestCode;

    /**
     * @param base64PublicKey the app's licence key from the Play console (base64 RSA public key),
     *                        used only by Purchase.verifySignature(); may be empty.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context outlives any activity passed in, so the binding never holds an
        // activity; the given context is the fallback when there is none.
        Context app = ctx.getApplicationContext();
        this.context = app != null ? app : ctx;
        this.packageName = ctx.getPackageName();
        this.base64PublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    /**
     * Binds to the billing service and reports, on the main thread, whether in-app billing is
     * usable. Without a billing service the result is BILLING_UNAVAILABLE.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        // connection is set as soon as setup starts, so a second call throws even while the first
        // is still waiting to connect.
        if (setupDone || connection != null) {
            throw new IllegalStateException("IabHelper: setup was already started.");
        }
        logDebug("Starting in-app billing setup.");

        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored, so the listener never hears
                // of it.
                if (disposed) {
                    return;
                }
                // A binder that cannot be used in this process gives null, which is reported as
                // billing unavailable.
                service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    finishSetup(listener, new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "No billing service behind the binding."));
                    return;
                }
                try {
                    // This blocking call runs on the main thread, where ServiceConnection
                    // callbacks are delivered.
                    int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        finishSetup(listener, new BillingResult(response,
                                "In-app billing version 3 is not supported for " + packageName + "."));
                        return;
                    }
                } catch (RemoteException e) {
                    finishSetup(listener, new BillingResult(HELPER_REMOTE_EXCEPTION,
                            "Remote exception while setting up in-app billing."));
                    return;
                }
                // Only this path sets setupDone; every failure above leaves it false, so later
                // operations throw IllegalStateException.
                setupDone = true;
                finishSetup(listener, new BillingResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // setupDone stays true, so later queries and purchases still start, then fail with
                // SERVICE_UNAVAILABLE.
                service = null;
            }
        };

        Intent intent = new Intent(BIND_ACTION);
        // Restricting the intent to the store's package means only that app's service can answer
        // the bind.
        intent.setPackage(VENDING_PACKAGE);
        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            // A SecurityException from binding is treated like a failed bind.
            bound = false;
        }
        if (!bound) {
            // On a failed bind the listener is answered synchronously, inside startSetup, instead
            // of later from a connection callback.
            finishSetup(listener, new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on this device."));
        }
    }

    private void finishSetup(OnIabSetupFinishedListener listener, BillingResult result) {
        logDebug("Setup finished: " + result);
        if (listener != null) {
            listener.onIabSetupFinished(result);
        }
    }

    /** Queries the owned in-app purchases, with the listings of the owned items. */
    public void queryInventoryAsync(InventoryListener listener) throws IabAsyncInProgressException {
        // Defaults: listings are fetched, no extra skus are requested, and no subscriptions are
        // queried.
        queryInventoryAsync(true, null, null, listener);
    }

    /**
     * Queries the owned purchases on a background thread and answers the listener on the main
     * thread. With querySkuDetails, the listings of the owned items and of moreSkus (in-app) and
     * moreSubsSkus (subscriptions; their owned subscriptions are queried too) are added.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, List<String> moreSkus,
            List<String> moreSubsSkus, final InventoryListener listener) throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        // Claimed before the worker exists; if another operation runs, the exception propagates
        // from here and no thread is created.
        startAsync("refresh inventory");

        // Copied, so later changes to the caller's lists cannot reach the worker thread.
        final List<String> inappSkus = moreSkus == null ? new ArrayList<String>() : new ArrayList<>(moreSkus);
        final List<String> subsSkus = moreSubsSkus == null ? new ArrayList<String>() : new ArrayList<>(moreSubsSkus);

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                BillingResult result;
                Inventory inventory = null;
                try {
                    inventory = queryInventorySync(querySkuDetails, inappSkus, subsSkus);
                    result = new BillingResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                } catch (IabException e) {
                    result = e.result;
                }
                // Released on the worker before posting, so a new operation may start even before
                // this listener runs.
                endAsync();
                final BillingResult finalResult = result;
                final Inventory finalInventory = inventory;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked at delivery time, so a dispose between the query and this post
                        // suppresses the answer.
                        if (!disposed && listener != null) {
                            listener.onQueryInventoryFinished(finalResult, finalInventory);
                        }
                    }
                });
            }
        }, "IabHelper inventory query");
        worker.start();
    }

    private Inventory queryInventorySync(boolean querySkuDetails, List<String> inappSkus,
            List<String> subsSkus) throws IabException {
        // The service reference is read once for the whole query; if it is already gone, the query
        // fails with SERVICE_UNAVAILABLE.
        IInAppBillingService s = connectedService();
        Inventory inventory = new Inventory();

        // The owned in-app skus feed the listing query, so their details are included even when
        // the caller did not ask for them.
        List<String> ownedInapp = queryPurchases(s, inventory, ITEM_TYPE_INAPP);
        if (querySkuDetails) {
            querySkuDetails(s, inventory, ITEM_TYPE_INAPP, ownedInapp, inappSkus);
        }

        // An empty subscription list skips the support check, the subscription purchases and their
        // listings.
        if (!subsSkus.isEmpty()) {
            int response;
            try {
                response = s.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS);
            } catch (RemoteException e) {
                throw new IabException(HELPER_REMOTE_EXCEPTION, "Remote exception while checking subscriptions.");
            }
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // An unsupported subscription fails the whole query, and the in-app results
                // gathered above are discarded.
                throw new IabException(response, "Subscriptions are not supported.");
            }
            List<String> ownedSubs = queryPurchases(s, inventory, ITEM_TYPE_SUBS);
            if (querySkuDetails) {
                querySkuDetails(s, inventory, ITEM_TYPE_SUBS, ownedSubs, subsSkus);
            }
        }
        return inventory;
    }

    /** Adds the owned purchases of one item type to the inventory, page by page; returns their skus. */
    private List<String> queryPurchases(IInAppBillingService s, Inventory inventory, String itemType)
            throws IabException {
        List<String> owned = new ArrayList<>();
        String continuationToken = null;
        do {
            Bundle answer;
            try {
                // The first call passes a null token; each later page sends the token from the
                // previous answer.
                answer = s.getPurchases(API_VERSION, packageName, itemType, continuationToken);
            } catch (RemoteException e) {
                throw new IabException(HELPER_REMOTE_EXCEPTION, "Remote exception while querying purchases.");
            }
            int response = responseCode(answer);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error querying owned items.");
            }
            ArrayList<String> items = answer.getStringArrayList(INAPP_PURCHASE_ITEM_LIST);
            ArrayList<String> data = answer.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = answer.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
            // The item list is only checked and logged; purchases come from data and signatures,
            // which pair by index and must be the same length.
            if (items == null || data == null || signatures == null || data.size() != signatures.size()) {
                throw new IabException(HELPER_BAD_RESPONSE, "The owned-items answer lacks its lists.");
            }
            for (int i = 0; i < data.size(); i++) {
                try {
                    // Data i is paired with signature i, and the public key goes along for
                    // signature checks.
                    Purchase purchase = new Purchase(data.get(i), signatures.get(i), base64PublicKey);
                    inventory.addPurchase(purchase);
                    owned.add(purchase.getSku());
                } catch (JSONException e) {
                    throw new IabException(HELPER_BAD_RESPONSE, "Unreadable purchase data: " + data.get(i));
                }
            }
            continuationToken = answer.getString(INAPP_CONTINUATION_TOKEN);
            logDebug("Owned " + itemType + " items: " + items + (continuationToken != null ? " (more follow)" : ""));
        } while (continuationToken != null && !continuationToken.isEmpty());
        return owned;
    }

    /** Adds the listings of the owned and the further skus of one item type to the inventory. */
    private void querySkuDetails(IInAppBillingService s, Inventory inventory, String itemType,
            List<String> owned, List<String> more) throws IabException {
        // The LinkedHashSet drops duplicates and keeps the owned skus first, so owned [a, b] plus
        // [b, c] gives [a, b, c].
        Set<String> skus = new LinkedHashSet<>(owned);
        skus.addAll(more);
        List<String> all = new ArrayList<>(skus);
        // Requests go out in batches of at most 20, so 45 skus make three calls with 20, 20 and 5
        // items; an empty set makes no call.
        for (int from = 0; from < all.size(); from += SKU_DETAILS_BATCH) {
            // The subList view is copied into an ArrayList, the type that putStringArrayList
            // takes.
            ArrayList<String> batch = new ArrayList<>(all.subList(from, Math.min(all.size(), from + SKU_DETAILS_BATCH)));
            Bundle request = new Bundle();
            request.putStringArrayList(ITEM_ID_LIST, batch);
            Bundle answer;
            try {
                answer = s.getSkuDetails(API_VERSION, packageName, itemType, request);
            } catch (RemoteException e) {
                throw new IabException(HELPER_REMOTE_EXCEPTION, "Remote exception while querying item details.");
            }
            int response = responseCode(answer);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error querying item details.");
            }
            ArrayList<String> details = answer.getStringArrayList(DETAILS_LIST);
            if (details == null) {
                throw new IabException(HELPER_BAD_RESPONSE, "The item-details answer lacks DETAILS_LIST.");
            }
            for (String json : details) {
                try {
                    inventory.addSkuDetails(new SkuDetails(json));
                } catch (JSONException e) {
                    throw new IabException(HELPER_BAD_RESPONSE, "Unreadable item details: " + json);
                }
            }
        }
    }

    /**
     * Asks the service for the item's buy screen and starts it for result with requestCode; the
     * activity must pass its onActivityResult to handleActivityResult. A refusal by the service
     * finishes the flow at once: the listener gets the failure and no purchase.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            PurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        // From here on every exit must release the claim: failures do so through failPurchase, and
        // the success path does so in handleActivityResult.
        startAsync("launchPurchaseFlow");

        IInAppBillingService s = service;
        if (s == null) {
            failPurchase(listener, BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE, "The billing service is not connected.");
            return;
        }
        try {
            Bundle answer = s.getBuyIntent(API_VERSION, packageName, sku, ITEM_TYPE_INAPP, extraData);
            int response = responseCode(answer);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                failPurchase(listener, response, "Unable to buy item " + sku + ".");
                return;
            }
            PendingIntent buyIntent = answer.getParcelable(BUY_INTENT);
            if (buyIntent == null) {
                failPurchase(listener, HELPER_BAD_RESPONSE, "The buy answer lacks BUY_INTENT.");
                return;
            }
            // Stored before the buy screen starts, so handleActivityResult can match its result to
            // this flow.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            logDebug("Launching buy screen for " + sku + ", request code " + requestCode);
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Cleared, so a later result with this request code is not taken for this failed flow.
            purchaseListener = null;
            failPurchase(listener, HELPER_SEND_INTENT_FAILED, "Failed to send the buy intent.");
        } catch (RemoteException e) {
            purchaseListener = null;
            failPurchase(listener, HELPER_REMOTE_EXCEPTION, "Remote exception while starting the purchase flow.");
        }
    }

    private void failPurchase(PurchaseFinishedListener listener, int response, String message) {
        endAsync();
        BillingResult result = new BillingResult(response, message);
        logError("Purchase failed: " + result);
        if (listener != null) {
            listener.onPurchaseFinished(result, null);
        }
    }

    /**
     * Takes the result of the buy screen started by launchPurchaseFlow. Returns false when the
     * result is not that one (other request code, or no purchase flow running).
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result is claimed only for a pending flow with the stored request code; anything else
        // is left to the activity.
        if (disposed || purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        PurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener runs, so the listener may start a new purchase, and a
        // repeated result is rejected.
        purchaseListener = null;
        endAsync();

        BillingResult result;
        Purchase purchase = null;
        if (data == null) {
            result = new BillingResult(HELPER_BAD_RESPONSE, "No data in the purchase result.");
        } else {
            // The response code travels as an extra; a missing one counts as OK.
            int response = responseCode(data.getExtras());
            // Both checks must pass; RESULT_OK with code 7 falls to the next branch, giving
            // "Problem purchasing the item. (response: 7:Item already owned)".
            if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
                String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
                String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
                if (purchaseData == null) {
                    result = new BillingResult(HELPER_BAD_RESPONSE, "The purchase result lacks its purchase data.");
                } else {
                    try {
                        // A null signature is passed on as it is; only missing purchase data is
                        // rejected above.
                        purchase = new Purchase(purchaseData, signature, base64PublicKey);
                        result = new BillingResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.");
                    } catch (JSONException e) {
                        result = new BillingResult(HELPER_BAD_RESPONSE, "Unreadable purchase data: " + purchaseData);
                    }
                }
            } else if (resultCode == Activity.RESULT_OK) {
                result = new BillingResult(response, "Problem purchasing the item.");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancel on the buy screen maps to the helper's own code -1005, not the
                // service's code 1.
                result = new BillingResult(HELPER_USER_CANCELLED, "The purchase was cancelled.");
            } else {
                result = new BillingResult(HELPER_UNKNOWN_PURCHASE_RESPONSE,
                        "Unknown purchase result code " + resultCode + ".");
            }
        }
        logDebug("Purchase result: " + result);
        listener.onPurchaseFinished(result, purchase);
        return true;
    }

    /** Unbinds from the service. The helper cannot be used afterwards. */
    public void dispose() {
        logDebug("Disposing.");
        setupDone = false;
        // Set before unbinding, so a connection callback or posted answer that arrives late is
        // dropped.
        disposed = true;
        if (connection != null && bound) {
            try {
                // Unbinding a connection the system does not know throws IllegalArgumentException;
                // it is swallowed, so dispose does not fail here.
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {
                // Already unbound.
            }
        }
        bound = false;
        connection = null;
        service = null;
        // With the listener gone, handleActivityResult refuses any buy-screen result that arrives
        // later.
        purchaseListener = null;
    }

    private IInAppBillingService connectedService() throws IabException {
        IInAppBillingService s = service;
        if (s == null) {
            throw new IabException(BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE, "The billing service is not connected.");
        }
        return s;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of.");
        }
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("IabHelper is not set up; cannot " + operation + ".");
        }
    }

    private void startAsync(String operation) throws IabAsyncInProgressException {
        // The check and the claim happen under one lock, so two threads cannot both start an
        // operation.
        synchronized (asyncLock) {
            if (asyncOperation != null) {
                throw new IabAsyncInProgressException("Cannot start " + operation + ": "
                        + asyncOperation + " is in progress.");
            }
            asyncOperation = operation;
            logDebug("Starting async operation: " + operation);
        }
    }

    private void endAsync() {
        synchronized (asyncLock) {
            logDebug("Ending async operation: " + asyncOperation);
            // Releases unconditionally, without checking which operation held the claim.
            asyncOperation = null;
        }
    }

    /** The RESPONSE_CODE of a service answer (Integer or Long); a missing one means OK. */
    private int responseCode(Bundle bundle) {
        // A null bundle counts as OK, just like a missing key.
        Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        if (code instanceof Integer) {
            return (Integer) code;
        }
        if (code instanceof Long) {
            // A Long is narrowed to int by casting.
            return (int) (long) (Long) code;
        }
        logError("Unexpected type of RESPONSE_CODE: " + code.getClass().getName());
        // Any other type becomes HELPER_BAD_RESPONSE, which fails the caller's OK check.
        return HELPER_BAD_RESPONSE;
    }

    /** "code:description" for a response code. */
    static String describeResponse(int code) {
        String text;
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: text = "OK"; break;
            case BILLING_RESPONSE_RESULT_USER_CANCELED: text = "User cancelled"; break;
            case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE: text = "Service unavailable"; break;
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: text = "Billing unavailable"; break;
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: text = "Item unavailable"; break;
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: text = "Developer error"; break;
            case BILLING_RESPONSE_RESULT_ERROR: text = "Error"; break;
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: text = "Item already owned"; break;
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: text = "Item not owned"; break;
            case HELPER_REMOTE_EXCEPTION: text = "Remote exception"; break;
            case HELPER_BAD_RESPONSE: text = "Bad response from the service"; break;
            case HELPER_SEND_INTENT_FAILED: text = "Sending the buy intent failed"; break;
            case HELPER_USER_CANCELLED: text = "Purchase cancelled"; break;
            case HELPER_UNKNOWN_PURCHASE_RESPONSE: text = "Unknown purchase result"; break;
            default: text = "Unknown response"; break;
        }
        // For example, -1005 gives "-1005:Purchase cancelled", and an unlisted 42 gives
        // "42:Unknown response".
        return code + ":" + text;
    }

    private void logDebug(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }

    private void logError(String message) {
        // Errors are logged whether or not debug logging is enabled.
        Log.e(TAG, message);
    }
}
