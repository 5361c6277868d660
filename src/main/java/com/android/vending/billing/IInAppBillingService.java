/*
 * Declares the four billing calls the helper makes, each answering with a response code or a
 * Bundle keyed by the names in their comments. It also declares a Stub base class that a service
 * implementation extends. The Stub registers itself under DESCRIPTOR. asInterface turns a bound
 * IBinder back into the interface only when that registration is found in the same process;
 * otherwise callers get null.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The app's own copy of the Play in-app billing (version 3) service interface, which apps ship
 * themselves (normally generated from IInAppBillingService.aidl). Written here as plain Java with
 * only the calls the app's billing helper makes.
 */
public interface IInAppBillingService extends IInterface {

    /** Returns a response code: 0 when the given API version and item type are supported. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** skusBundle holds "ITEM_ID_LIST"; the answer holds "RESPONSE_CODE" and "DETAILS_LIST". */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    /** The answer holds "RESPONSE_CODE" and, when that is 0, the "BUY_INTENT" PendingIntent. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    /**
     * The answer holds "RESPONSE_CODE", "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST",
     * "INAPP_DATA_SIGNATURE_LIST" and, when more follow, "INAPP_CONTINUATION_TOKEN".
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /**
     * The service's side of the interface. Only the in-process case is provided: asInterface
     * returns the local implementation found by queryLocalInterface. A proxy that marshals the
     * calls through Binder.transact for a service in another process is not needed here (the
     * stand-in service runs in the app's process) and is not written.
     */
    abstract class Stub extends Binder implements IInAppBillingService {

        /**
         * The key the Stub registers under and asInterface looks up; both sides must use the same
         * string, or asInterface always returns null.
         */
        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        protected Stub() {
            // Registering here is what lets queryLocalInterface on this binder hand back this very
            // object.
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind the binder, or null when the binder is null or not in-process. */
        public static IInAppBillingService asInterface(IBinder binder) {
            // A null binder gives null rather than an exception, so callers need only one null
            // check.
            if (binder == null) {
                return null;
            }
            // queryLocalInterface returns the registered object only for a binder living in this
            // process; a binder from another process answers null.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            // A foreign binder, or one registered under another interface, yields null, which
            // IabHelper reports as BILLING_UNAVAILABLE.
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
