// Stand-in for the Play Store's in-app billing service (not served): the service behind the
// intent action "com.android.vending.billing.InAppBillingService.BIND" of package
// "com.android.vending", which the app's IabHelper binds to. It answers "unpaid": billing is
// supported, the user owns nothing (unless a test's own call adds a purchase), every requested
// item has a listing with a price, and a buy request is always refused with RESPONSE_CODE 3
// (BILLING_UNAVAILABLE): the stand-in never sells. The purchases it reports carry no signature
// (it has no store key), so Purchase.verifySignature() fails on them.
package stubs.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class BillingServiceStandIn extends Service {

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String VENDING_PACKAGE = "com.android.vending";

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_DEVELOPER_ERROR = 5;

    /** The price of every listed item. */
    private static final String PRICE = "2,99 €";
    private static final long PRICE_MICROS = 2_990_000L;
    private static final String CURRENCY = "EUR";

    /** Skus the user owns; only a test's own addPurchase call puts any here. */
    private static final Set<String> owned = new LinkedHashSet<>();

    /** Makes the user own the in-app item sku (for a test only). */
    public static void addPurchase(String sku) {
        synchronized (owned) {
            owned.add(sku);
        }
    }

    /** Removes all purchases added by addPurchase. */
    public static void clearPurchases() {
        synchronized (owned) {
            owned.clear();
        }
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && isKnownType(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle answer = new Bundle();
            ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (apiVersion < 3 || !isKnownType(type) || skus == null) {
                answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
                return answer;
            }
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skus) {
                details.add(json(new String[][] {
                        {"productId", sku}, {"type", type}, {"price", PRICE},
                        {"price_amount_micros", Long.toString(PRICE_MICROS)},
                        {"price_currency_code", CURRENCY}, {"title", sku}, {"description", sku}}));
            }
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            // Never sells: no buy screen, the request is refused.
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle answer = new Bundle();
            if (apiVersion < 3 || !isKnownType(type)) {
                answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
                return answer;
            }
            ArrayList<String> items = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            if ("inapp".equals(type)) {
                synchronized (owned) {
                    for (String sku : owned) {
                        items.add(sku);
                        data.add(json(new String[][] {
                                {"orderId", "standin-order-" + sku}, {"packageName", packageName},
                                {"productId", sku}, {"purchaseState", "0"},
                                {"developerPayload", ""}, {"purchaseToken", "standin-token-" + sku}}));
                        signatures.add("");
                    }
                }
            }
            // All owned items fit in one answer, so no INAPP_CONTINUATION_TOKEN.
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private static boolean isKnownType(String type) {
        return "inapp".equals(type) || "subs".equals(type);
    }

    /** A JSON object of the pairs; "purchaseState" and "price_amount_micros" as numbers. */
    private static String json(String[][] pairs) {
        JSONObject o = new JSONObject();
        try {
            for (String[] pair : pairs) {
                if ("purchaseState".equals(pair[0]) || "price_amount_micros".equals(pair[0])) {
                    o.put(pair[0], Long.parseLong(pair[1]));
                } else {
                    o.put(pair[0], pair[1]);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o.toString();
    }
}
