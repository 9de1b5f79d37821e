/*
 * Binds Play's billing service and wraps its calls: startSetup binds and reports whether in-app
 * billing is supported, queryInventoryAsync and consumeAsync run on worker threads named
 * "IabHelper", and launchPurchaseFlow opens Play's buy screen while handleActivityResult turns the
 * Activity's result into a Purchase. mAsyncOperation, guarded by the instance lock, admits one
 * query, purchase or consume at a time, and a purchase holds it from launch until its result
 * arrives. Until the connection is up mService is null, and each of these calls then fails through
 * its listener with code 6.
 */
package com.calrevia.sdk.google.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.calrevia.sdkbase.util.JoyLogger;

import java.util.List;

/** Play in-app billing v3 client, one operation at a time. The order server checks signatures. */
public class IabHelper {

    /**
     * Thrown synchronously to the caller when another operation holds the slot, for example with
     * the message "consume is in progress".
     */
    public static class IabAsyncInProgressException extends Exception {
        IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Purchase purchase);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private boolean mDebugLog;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Name of the running operation; null when none runs.
     */
    private String mAsyncOperation;
    /**
     * Set only while a buy screen is up; handleActivityResult uses it to tell whether a purchase
     * is pending.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        mContext = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
                } catch (Exception e) {
                    response = 6;
                }
                // Called from onServiceConnected, which Android runs on the main thread.
                listener.onIabSetupFinished(new IabResult(response, "Billing setup"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When the bind is refused, the connection is dropped so dispose does not unbind it, and
        // the listener gets 3 before startSetup returns.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable"));
        }
    }

    public void dispose() throws IabAsyncInProgressException {
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Synchronized because worker threads free the slot while the caller's thread takes it.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException(mAsyncOperation + " is in progress");
        }
        mAsyncOperation = operation;
        if (mDebugLog) JoyLogger.i(IabHelper.class, "Starting " + operation);
    }

    private synchronized void flagEndAsync() {
        mAsyncOperation = null;
    }

    /** The listener gets one owned purchase or a failure; with none owned it is not called. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("refresh inventory");
        new Thread(() -> {
            IabResult result;
            Purchase purchase = null;
            try {
                // A null continuation token reads only the first page of owned items.
                Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
                result = new IabResult(owned.getInt("RESPONSE_CODE"), "Inventory refresh");
                List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                // When the code is 0, a missing list throws and becomes 6; with two items owned
                // only the first is returned, and the next one shows up in a later query.
                if (result.isSuccess() && !data.isEmpty()) {
                    purchase = new Purchase(data.get(0), owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").get(0));
                }
            } catch (Exception e) {
                result = new IabResult(6, e.toString());
            }
            // The slot is freed before the listener runs, so the listener can start consumeAsync
            // at once.
            flagEndAsync();
            if (result.isFailure() || purchase != null) listener.onQueryInventoryFinished(result, purchase);
        }, "IabHelper").start();
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            // For example 7, already owned, ends the flow with no Purchase and the slot freed.
            if (response != 0) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the screen starts, so a result that comes back quickly still finds it.
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            flagEndAsync();
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(6, e.toString()), null);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        if (listener == null) return false;
        // Taken, and the slot freed, before the listener runs, so a second result returns false
        // and the listener may start a consume.
        mPurchaseListener = null;
        flagEndAsync();
        // Trace: null data gives 6; RESULT_CANCELED gives 1 whatever the data says; another non-OK
        // code with response 0 gives 6; RESULT_OK without RESPONSE_CODE reads as 0.
        int response = data == null ? 6 : data.getIntExtra("RESPONSE_CODE", 0);
        if (resultCode == Activity.RESULT_CANCELED) response = 1;
        else if (resultCode != Activity.RESULT_OK && response == 0) response = 6;
        Purchase purchase = null;
        try {
            // Purchase JSON lacking productId or purchaseToken turns the result into 6 with no
            // Purchase.
            if (response == 0) purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
        } catch (Exception e) {
            response = 6;
        }
        listener.onIabPurchaseFinished(new IabResult(response, response == 1 ? "User canceled" : "Purchase"), purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        new Thread(() -> {
            int response;
            try {
                response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
            } catch (Exception e) {
                response = 6;
            }
            flagEndAsync();
            // Runs on the worker thread and gets back the same Purchase it was given.
            listener.onConsumeFinished(purchase, new IabResult(response, "Consume"));
        }, "IabHelper").start();
    }
}
