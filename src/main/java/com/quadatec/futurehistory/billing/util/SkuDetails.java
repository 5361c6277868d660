/*
 * Parses one listing string into sku, price and title, keeping the raw string. productId is
 * required and its absence throws JSONException; a missing price or title becomes an empty string.
 */
package com.quadatec.futurehistory.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/** One item's store listing, read from an entry of the service's DETAILS_LIST (a JSON string). */
public class SkuDetails {

    private final String sku;
    private final String price;
    private final String title;
    private final String json;

    SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        this.json = json;
        this.sku = o.getString("productId");
        this.price = o.optString("price");
        this.title = o.optString("title");
    }

    public String getSku() {
        return sku;
    }

    /** The formatted price, e.g. "2,99 €". */
    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        // Prints the raw listing string, not the parsed fields.
        return "SkuDetails:" + json;
    }
}
