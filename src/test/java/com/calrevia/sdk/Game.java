/*
 * Shared test fixture: each Game builds an Activity, an order server and a billing service that
 * Robolectric returns when IabHelper binds Play's intent, then inits Calrevia with itself as the
 * listener. Listener calls become strings in results, such as "SUCCESS order-1" or "share ERROR",
 * which tests compare whole. await exists because getOrder replies and service-connection
 * callbacks are queued on the main looper, which Robolectric runs only when told.
 */
package com.calrevia.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.BillingServiceStandIn;
import com.calrevia.sdk.google.GoogleIAP;
import com.calrevia.sdk.kakaotalk.KakaoTalkSDK;
import com.calrevia.sdkbase.Calrevia;
import com.calrevia.sdkbase.define.CalreviaListener;
import com.calrevia.sdkbase.define.Payment;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import orderserver.OrderServer;

/**
 * The game under Robolectric: its Activity, order server, Play and listener, which keeps each
 * result. Run alone it is the example: a purchase left unpaid at Play's buy screen, and a share.
 */
@RunWith(RobolectricTestRunner.class)
public class Game implements CalreviaListener {

    /**
     * Must equal the action IabHelper binds, or the shadow will not hand back play.
     */
    public static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * Written by whatever thread calls the listener and read by await conditions on the test
     * thread.
     */
    public final List<String> results = new CopyOnWriteArrayList<>();
    public final Activity activity = Robolectric.setupActivity(Activity.class);
    public final BillingServiceStandIn play = new BillingServiceStandIn(activity);
    public final OrderServer server = new OrderServer(0);

    public Game() throws IOException {
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND).setPackage("com.android.vending"), new ComponentName("com.android.vending", "Play"), play);
        // Only the KakaoTalk module is registered; Google billing is reached through
        // GoogleIAP.getInstance instead of job routing.
        Calrevia.init(activity, server.url(), this, new KakaoTalkSDK());
    }

    @Override
    public void purchaseCallback(ResultDefine result, String message) {
        results.add(result + " " + message);
    }

    @Override
    public void shareCallback(ResultDefine result, String message) {
        results.add("share " + result);
    }

    /** Runs the main looper until done holds and the billing helper's threads have ended. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Deadline of 10 s: 10_000_000_000 ns.
        long end = System.nanoTime() + 10_000_000_000L;
        // The loop runs at least once, so await(() -> true) still drains the looper once and waits
        // out any IabHelper worker thread.
        do {
            shadowOf(getMainLooper()).idle();
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(5);
        } while (!done.getAsBoolean() || Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("IabHelper")));
    }

    @Test
    public void example() throws Exception {
        ShadowLog.stream = System.out;
        Payment iap = GoogleIAP.getInstance();
        iap.init(activity, "");
        iap.purchase(activity, "gem", 100, "KRW", "{\"user\":\"u1\"}");
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // A cancel with null data gives IabHelper's response 1, reported as "CANCER User
        // canceled".
        iap.onActivityResult(activity, 10001, Activity.RESULT_CANCELED, null);
        Calrevia.sendStringData(activity, "kakao_share_link", "https://game.example/news");
        System.out.println("The game's listener got: " + results);
    }
}
