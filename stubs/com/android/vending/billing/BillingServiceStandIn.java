/*
 * Stand-in for Google Play's billing service. It answers unpaid: nothing is owned and nothing
 * answers its buy screen. Only test code puts a purchase in owned (token to purchase JSON).
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BillingServiceStandIn extends IInAppBillingService.Stub {

    public final Map<String, String> owned = new ConcurrentHashMap<>();
    private final Context context;

    public BillingServiceStandIn(Context context) {
        this.context = context;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" counts as supported here; Play's service also supports "subs".
        return "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        boolean isOwned = owned.values().stream().anyMatch(json -> json.contains("\"productId\":\"" + sku + "\""));
        bundle.putInt("RESPONSE_CODE", isOwned ? 7 : 0);
        Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        if (!isOwned) bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>(owned.values());
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        // Each signature is an empty string here, whereas Play returns a real signature for each
        // purchase.
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.nCopies(data.size(), "")));
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }
}
