/*
 * Holds the result of one billing query: owned purchases and store listings, each in its own map
 * keyed by sku. Only package code fills it, through addPurchase and addSkuDetails, which take the
 * key from the object's own getSku; code outside the package can only read it.
 */
package com.quadatec.futurehistory.billing.util;

import java.util.HashMap;
import java.util.Map;

/** The owned purchases and the known item listings, both by sku, as the helper queried them. */
public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<>();
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();

    Inventory() {
    }

    /** True when the user owns the item. */
    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    /** The owned purchase of the item, or null. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    /** True when the store answered with a listing (price, title) for the item. */
    public boolean hasDetails(String sku) {
        return skuDetails.containsKey(sku);
    }

    /** The item's listing, or null when it was not queried or the store does not know it. */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    void addPurchase(Purchase purchase) {
        // A second purchase with the same sku replaces the first, so each sku maps to at most one
        // purchase.
        purchases.put(purchase.getSku(), purchase);
    }

    void addSkuDetails(SkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }

    Iterable<String> ownedSkus() {
        return purchases.keySet();
    }
}
