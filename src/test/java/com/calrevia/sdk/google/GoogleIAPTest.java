/*
 * Runs GoogleIAP end to end against a Game's order server and billing service, paying Play's buy
 * screen by hand. The tests cover a checked and consumed purchase, a paid but unanswered purchase
 * recovered at the next setup, bad input and a cancel, an owned item the server refuses, a stopped
 * server, and a billing service that cannot be bound.
 */
package com.calrevia.sdk.google;

import static com.calrevia.sdk.Game.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.calrevia.sdk.Game;
import com.calrevia.sdkbase.define.Payment;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleIAPTest {

    /**
     * GoogleIAP is one shared instance across tests, so tearDown's onDestroy is what resets it
     * between them.
     */
    private final Payment iap = GoogleIAP.getInstance();
    private Game game;
    private Intent paid;

    @Before
    public void setUp() throws Exception {
        game = new Game();
    }

    @After
    public void tearDown() {
        iap.onDestroy();
        game.server.stop();
    }

    private void initBilling() throws InterruptedException {
        iap.init(game.activity, "");
        // Lets the setup callback, and any inventory query it starts, finish before the test goes
        // on.
        await(() -> true);
    }

    /**
     * Adds a paid purchase to play.owned, keyed "token-" plus the order id, with that id as
     * developerPayload.
     */
    private String owned(String sku, String orderId) throws Exception {
        String json = new JSONObject().put("productId", sku).put("developerPayload", orderId)
                .put("purchaseToken", "token-" + orderId).toString();
        game.play.owned.put("token-" + orderId, json);
        return json;
    }

    /** Pays Play's buy screen as Play would; paid is Play's answer. */
    private String payBuyScreen() throws Exception {
        await(() -> shadowOf(game.activity).peekNextStartedActivity() != null);
        Intent buy = shadowOf(game.activity).getNextStartedActivity();
        String orderId = buy.getStringExtra("developerPayload");
        // paid has no RESPONSE_CODE or signature; handleActivityResult reads the missing code as
        // 0.
        paid = new Intent().putExtra("INAPP_PURCHASE_DATA", owned(buy.getStringExtra("sku"), orderId));
        return orderId;
    }

    @Test
    public void paidPurchaseIsCheckedConsumedAndRecoveredAtInit() throws Exception {
        initBilling();
        iap.purchase(game.activity, "gem", 10, "KRW", "{\"user\":\"u1\"}");
        String orderId = payBuyScreen();
        // A result with another request code comes first; the single SUCCESS asserted below needs
        // it not to settle the purchase.
        iap.onActivityResult(game.activity, 1, Activity.RESULT_CANCELED, null);
        iap.onActivityResult(game.activity, 10001, Activity.RESULT_OK, paid);
        await(() -> !game.results.isEmpty() && game.play.owned.isEmpty());
        assertEquals(List.of("SUCCESS " + orderId), game.results);

        iap.purchase(game.activity, "gem", 10, "KRW", "{}");
        // This purchase is paid but never answered; after onDestroy, the next init must find it,
        // check it and report it.
        String unanswered = payBuyScreen();
        iap.onDestroy();
        initBilling();
        await(() -> game.results.size() == 2 && game.play.owned.isEmpty());
        assertEquals("SUCCESS " + unanswered, game.results.get(1));
    }

    @Test
    public void cancelledBadAndRefusedOrdersEndWithoutPurchase() throws Exception {
        initBilling();
        iap.purchase(game.activity, "gem", 10, "KRW", "not json");
        iap.purchase(game.activity, "", 10, "KRW", "{}");
        await(() -> !game.results.isEmpty());
        iap.purchase(game.activity, "gem", 10, "KRW", "{}");
        payBuyScreen();
        iap.onActivityResult(game.activity, 10001, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("ERROR product_id missing", "CANCER User canceled"), game.results);
    }

    @Test
    public void ownedItemIsCheckedAgainAndRefusedCheckConsumesWhileNoReplyKeepsIt() throws Exception {
        initBilling();
        // The item is owned before buying, so getBuyIntent answers 7; the test expects it to be
        // checked, refused and consumed.
        owned("gem", "forged-order");
        iap.purchase(game.activity, "gem", "another-order");
        await(() -> !game.results.isEmpty() && game.play.owned.isEmpty());
        assertEquals("ERROR no such order for gem", game.results.get(0));

        // With the server down, the check cannot get a reply, and the purchase must stay owned for
        // a later retry.
        game.server.stop();
        iap.purchase(game.activity, "gem", "paid-order");
        payBuyScreen();
        iap.onActivityResult(game.activity, 10001, Activity.RESULT_OK, paid);
        await(() -> game.results.size() == 2);
        assertTrue(game.results.get(1).startsWith("ERROR") && game.play.owned.containsKey("token-paid-order"));
    }

    @Test
    public void noBillingServiceFailsSetupAndPurchase() {
        // Binding fails at once, so both results arrive with no looper run.
        shadowOf(game.activity.getApplication()).declareActionUnbindable(Game.BIND);
        iap.init(game.activity, "");
        iap.purchase(game.activity, "gem", "order-1");
        assertEquals(List.of("ERROR "), game.results);
    }
}
