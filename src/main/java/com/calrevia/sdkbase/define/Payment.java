package com.calrevia.sdkbase.define;

import android.app.Activity;
import android.content.Intent;

/** A payment channel; every purchase ends in Calrevia.purchaseClose. */
public interface Payment {

    void init(Activity activity, String publicKey);

    /** userInfo is a JSON object sent along to the order server. */
    void purchase(Activity activity, String prodId, int amount, String currency, String userInfo);

    /** Buys with an order id the game already has. */
    void purchase(Activity activity, String productID, String orderID);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onDestroy();
}
