/*
 * Parses one purchase record and checks its signature. The constructor reads the JSON once and
 * keeps the raw string, because verifySignature must check the exact bytes that were signed. Only
 * productId is required, and its absence throws JSONException; a missing orderId, purchaseToken or
 * developerPayload becomes an empty string, and a missing purchaseState becomes 0.
 */
package com.quadatec.futurehistory.billing.util;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * One purchase as the service reports it: its JSON purchase data (productId, orderId,
 * purchaseToken, purchaseState, developerPayload) with the store's signature of that data, and the
 * app's licence key (base64 RSA public key) the helper was made with, for verifySignature().
 */
public class Purchase {

    private final String originalJson;
    private final String signature;
    private final String base64PublicKey;
    private final String sku;
    private final String orderId;
    private final String token;
    private final int purchaseState;
    private final String developerPayload;

    Purchase(String purchaseData, String signature, String base64PublicKey) throws JSONException {
        JSONObject o = new JSONObject(purchaseData);
        this.originalJson = purchaseData;
        this.signature = signature;
        this.base64PublicKey = base64PublicKey;
        this.sku = o.getString("productId");
        this.orderId = o.optString("orderId");
        this.token = o.optString("purchaseToken");
        this.purchaseState = o.optInt("purchaseState");
        this.developerPayload = o.optString("developerPayload");
    }

    public String getSku() {
        return sku;
    }

    /**
     * Checks the store's signature (SHA1withRSA, base64) over the purchase data against the licence
     * key. Without a key, without a signature, or with either malformed, the answer is false.
     */
    public boolean verifySignature() {
        // A key made only of whitespace counts as absent; the signature is only checked for
        // emptiness, without trimming.
        if (base64PublicKey == null || base64PublicKey.trim().isEmpty()
                || signature == null || signature.isEmpty()) {
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            // The decoded key must be an X.509 encoded RSA public key; anything else makes
            // generatePublic throw, and the catch returns false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signed bytes are the original string encoded as UTF-8, so any change to it, even
            // in whitespace, makes verify return false.
            verifier.update(originalJson.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // A key or signature that does not decode, or any failure of the check, fails it.
            return false;
        }
    }

    @Override
    public String toString() {
        return "Purchase(sku=" + sku + ", orderId=" + orderId + ", token=" + token
                + ", state=" + purchaseState + ", payload=" + developerPayload + ")";
    }
}
