/*
 * Receives the order server's reply, which Calrevia.getOrder delivers on the main thread, and for
 * code 200 hands the returned order id to GoogleIAP's purchase flow; any other code, including
 * NETWORK_ERROR's -1, closes the purchase through the game's listener with the reply's message.
 */
package com.calrevia.sdk.google;

import android.app.Activity;

import com.calrevia.sdkbase.Calrevia;
import com.calrevia.sdkbase.define.CalreviaListener;
import com.calrevia.sdkbase.define.HttpDataEntity;

/** Starts Play's purchase flow with the server's order id; a refused order ends in ERROR. */
public class GoogleGetOrderListener implements Calrevia.OrderListener {

    private final Activity activity;
    private final String productId;

    public GoogleGetOrderListener(Activity activity, String productId) {
        this.activity = activity;
        this.productId = productId;
    }

    @Override
    public void onResponse(HttpDataEntity entity) {
        if (entity.getCode() == 200) {
            GoogleIAP.getInstance().doPurchase(activity, productId, entity.getData().optString("order_id"));
        } else {
            Calrevia.purchaseClose(CalreviaListener.ResultDefine.ERROR, entity.getMessage());
        }
    }
}
