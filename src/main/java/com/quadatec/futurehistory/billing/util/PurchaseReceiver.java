/*
 * Bridges one platform broadcast to a listener callback. The caller creates the receiver with its
 * listener and registers it; onReceive forwards only intents whose action equals
 * ACTION_PURCHASES_UPDATED, so any other action reaching it is dropped.
 */
package com.quadatec.futurehistory.billing.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the store's "purchases updated" broadcast (registered by the caller for
 * ACTION_PURCHASES_UPDATED) and tells its listener.
 */
public class PurchaseReceiver extends BroadcastReceiver {

    public static final String ACTION_PURCHASES_UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";

    /**
     * Both methods default to doing nothing, so that an activity overrides only the one it needs:
     * TourListActivity overrides onPurchasesUpdated, StartActivity onBillingReady.
     */
    public interface PurchaseReceiverListener {

        /** Called when the store announces that the user's purchases changed. */
        default void onPurchasesUpdated() {
        }

        /**
         * Declared because StartActivity overrides it; the receiver has no event for it and
         * nothing in the app calls it.
         */
        default void onBillingReady() {
        }
    }

    private final PurchaseReceiverListener listener;

    public PurchaseReceiver(PurchaseReceiverListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null listener or intent is ignored instead of throwing, and calling equals on the
        // constant makes a null action simply fail the test.
        if (listener != null && intent != null && ACTION_PURCHASES_UPDATED.equals(intent.getAction())) {
            listener.onPurchasesUpdated();
        }
    }
}
