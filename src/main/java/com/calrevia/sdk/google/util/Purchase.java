/*
 * Parses one purchase's JSON from Play, keeping the raw text and its signature beside the fields
 * that IabHelper and its callers read.
 */
package com.calrevia.sdk.google.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    private final String originalJson;
    private final String signature;
    private final String sku;
    private final String developerPayload;
    private final String token;

    /**
     * productId and purchaseToken are required, so JSON lacking either throws JSONException, which
     * IabHelper turns into code 6; a missing developerPayload becomes an empty string.
     */
    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        JSONObject json = new JSONObject(originalJson);
        sku = json.getString("productId");
        developerPayload = json.optString("developerPayload");
        token = json.getString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + originalJson;
    }
}
