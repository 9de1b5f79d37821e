/*
 * Implements Payment on top of IabHelper as one shared instance, so isInit and mHelper are common
 * to every caller. init starts billing setup and, once setup succeeds, queries the inventory so
 * any owned purchase is verified. purchase either requests an order from the backend through
 * Calrevia.getOrder or, given an order ID, launches the purchase flow with that ID as developer
 * payload. onActivityResult must forward the RC_BUY result to the helper for the purchase listener
 * to fire. Each finished purchase is checked with Calrevia.checkOrder, may be consumed, and is
 * reported through Calrevia.purchaseClose.
 */
package com.calrevia.sdk.google;

import android.app.Activity;
import android.content.Intent;

import com.calrevia.sdk.google.util.IabHelper;
import com.calrevia.sdk.google.util.IabResult;
import com.calrevia.sdk.google.util.Purchase;
import com.calrevia.sdkbase.Calrevia;
import com.calrevia.sdkbase.define.HttpDataEntity;
import com.calrevia.sdkbase.define.CalreviaListener;
import com.calrevia.sdkbase.define.Payment;
import com.calrevia.sdkbase.util.JoyLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleIAP implements Payment {

    /**
     * Request code given to launchPurchaseFlow; onActivityResult hands only results with this code
     * to the helper.
     */
    private static final int RC_BUY = 10001;

    private static final GoogleIAP instance = new GoogleIAP();

    /**
     * Set only by the setup callback, so a doPurchase call made before setup finishes, or after it
     * failed, reports ERROR at once.
     */
    private boolean isInit;

    /**
     * Created in init and cleared by onDestroy; the setup callback and consume check it so work
     * arriving after onDestroy stops early.
     */
    private IabHelper mHelper;

    public static GoogleIAP getInstance() {
        return instance;
    }

    @Override
    public void init(Activity activity, String publicKey) {
        JoyLogger.i(GoogleIAP.class, "init");
        mHelper = new IabHelper(activity, "");

        mHelper.enableDebugLogging(true);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                JoyLogger.i(GoogleIAP.class, "setup finished");
                // Setup finishes asynchronously; if onDestroy ran in the meantime the helper is
                // gone and nothing more is done.
                if (mHelper == null) return;
                if (!result.isSuccess()) {
                    JoyLogger.e(GoogleIAP.class, "setup failed:" + result);
                    isInit = false;
                    return;
                }
                isInit = true;
                JoyLogger.i(GoogleIAP.class, "setup success, Querying inventory now");
                queryInventory();
            }
        });

    }

    // Looks up an owned purchase so that it can be verified and consumed
    private void queryInventory() {
        // The helper allows one async operation at a time; if another is running, the query is
        // dropped with a log and not retried.
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            JoyLogger.e(GoogleIAP.class, "queryInventory()", e);
        }
    }

    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                JoyLogger.e(GoogleIAP.class, " mPurchaseFinishedListener Error purchasing: " + result);
                // 7: item already owned, 1: user cancelled
                if (result.getResponse() == 7) {
                    // Re-querying sends the already-owned purchase through verifyPurchase, which
                    // then ends the flow with purchaseClose.
                    queryInventory();
                } else if (result.getResponse() == 1) {
                    Calrevia.purchaseClose(CalreviaListener.ResultDefine.CANCER, result.getMessage());
                } else {
                    Calrevia.purchaseClose(CalreviaListener.ResultDefine.ERROR, result.getMessage());
                }
                return;
            }
            JoyLogger.i(GoogleIAP.class, " mPurchaseFinishedListener Purchase success");
            // checkOrder returns its HttpDataEntity synchronously, so verification is moved onto a
            // new thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    verifyPurchase(purchase);
                }
            }).start();
        }
    };

    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                JoyLogger.e(GoogleIAP.class, " mGotInventoryListener() error:" + result);
                // A failed query ends the pending purchase with ERROR and the helper's message.
                Calrevia.purchaseClose(CalreviaListener.ResultDefine.ERROR, result.getMessage());
                return;
            }

            JoyLogger.i(GoogleIAP.class, " QueryInventory success, getAllOwnedSkus:" + purchase.getSku());

            verifyPurchase(purchase);

        }
    };

    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // The consume result is only logged; verifyPurchase has already sent purchaseClose.
            JoyLogger.i(GoogleIAP.class, " Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                JoyLogger.i(GoogleIAP.class, " Consumption successful. Provisioning.");
            } else {
                JoyLogger.e(GoogleIAP.class, "Error while consuming: " + result);
            }
        }
    };

    /**
     * Starts the billing flow for an order already created; orderID travels as developer payload
     * and comes back through getDeveloperPayload in verifyPurchase.
     */
    void doPurchase(Activity activity, String productID, String orderID) {
        JoyLogger.i(GoogleIAP.class, "start doPurchase productID:" + productID + " orderID:" + orderID);
        if (mHelper == null || !isInit) {
            JoyLogger.e(GoogleIAP.class, "buy product error: has not init success");
            Calrevia.purchaseClose(CalreviaListener.ResultDefine.ERROR, "");
            return;
        }

        try {
            // IabAsyncInProgressException means another helper operation is still running; the
            // purchase is reported as ERROR.
            mHelper.launchPurchaseFlow(activity, productID, RC_BUY, mPurchaseFinishedListener, orderID);
        } catch (IabHelper.IabAsyncInProgressException e) {
            JoyLogger.e(GoogleIAP.class, "doPurchase()", e);
            Calrevia.purchaseClose(CalreviaListener.ResultDefine.ERROR, "");
        }
    }

    @Override
    public void purchase(Activity activity, String prodId, int amount, String currency, String userInfo) {
        // Every userInfo key is copied as a string first and the fixed keys are put after, so they
        // win on a clash. E.g. userInfo {"role":7} with prodId "gem" gives role="7",
        // product_id="gem", amount, currency and pay_type="google".
        Map<String, Object> params = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(userInfo);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                params.put(key, jsonObject.getString(key));
            }

            params.put("product_id", prodId);
            params.put("amount", amount);
            params.put("currency", currency);
            params.put("pay_type", "google");

            // GoogleGetOrderListener receives the activity and product ID for the order reply.
            Calrevia.getOrder(params, new GoogleGetOrderListener(activity, prodId));
        } catch (JSONException e) {
            // Malformed userInfo is only logged: no order is requested and purchaseClose is not
            // called.
            JoyLogger.e(GoogleIAP.class, "purchase() ", e);
        }
    }

    @Override
    public void purchase(Activity activity, String productID, String orderID) {
        doPurchase(activity, productID, orderID);
    }

    private void verifyPurchase(Purchase purchase) {
        String orderID = purchase.getDeveloperPayload();
        JoyLogger.i(GoogleIAP.class, " verifyPurchase orderID:" + orderID);
        // The backend receives the purchase's original JSON and signature under the "google" type.
        HttpDataEntity dataEntity = Calrevia.checkOrder("google", purchase.getOriginalJson(), purchase.getSignature());
        // Code 200 means accepted: the purchase is consumed so it stops being owned, then SUCCESS
        // is reported with the order ID.
        if (dataEntity.getCode() == 200) {
            consume(purchase);
            Calrevia.purchaseClose(CalreviaListener.ResultDefine.SUCCESS, purchase.getDeveloperPayload());
        } else {
            String error = dataEntity.toString();
            JoyLogger.e(GoogleIAP.class, " verifyPurchase() error:" + error);
            // On other codes the purchase is still consumed unless the error is a network or token
            // error; in those cases it stays owned, so the inventory query after the next init
            // verifies it again.
            if (!dataEntity.isNetworkError() && !dataEntity.isTokenError()) {
                JoyLogger.i(GoogleIAP.class, " verifyPurchase() failed , consume now");
                consume(purchase);
            }
            Calrevia.purchaseClose(CalreviaListener.ResultDefine.ERROR, dataEntity.getMessage());
        }
    }

    private void consume(Purchase purchase) {
        JoyLogger.i(GoogleIAP.class, "start consume");
        // The helper is null after onDestroy, so no consume is attempted.
        if (mHelper == null) return;
        try {
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            JoyLogger.e(GoogleIAP.class, "consume()", e);
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored; mHelper must have been created by init for an RC_BUY
        // result.
        switch (requestCode) {
            case RC_BUY:
                mHelper.handleActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onDestroy() {
        JoyLogger.i(GoogleIAP.class, "Destroying helper.");
        if (mHelper != null) {
            try {
                mHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
                JoyLogger.e(GoogleIAP.class, "onDestroy()", e);
            }
        }
        // Clearing the field lets the null checks in pending callbacks return early.
        mHelper = null;
    }

}
