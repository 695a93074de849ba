/*
 * Parses Google Play's purchase JSON once, in the constructor, and keeps the raw text and the
 * signature unchanged for verification.
 */
package com.cydeno.flipsi.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as Google Play reports it: the purchase JSON and its signature.
 */
public class Purchase {
    String sku;
    String token;
    String originalJson;
    String signature;

    /**
     * Malformed JSON throws JSONException.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        originalJson = jsonPurchaseInfo;
        this.signature = signature;

        JSONObject object = new JSONObject(originalJson);
        // A missing productId gives an empty string, not null.
        sku = object.optString("productId");
        // Reads "token" if present, else "purchaseToken", else the empty string, which consume
        // treats as missing.
        token = object.optString("token", object.optString("purchaseToken"));
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase:" + originalJson;
    }
}
