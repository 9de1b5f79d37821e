package com.calrevia.example;

import static com.calrevia.sdk.Game.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.calrevia.sdk.Game;
import com.calrevia.sdk.google.GoogleIAP;
import com.calrevia.sdkbase.Calrevia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** A game buys an item, left unpaid at Play's buy screen, and shares a link. */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Game game = new Game();
        GoogleIAP iap = GoogleIAP.getInstance();
        iap.init(game.activity, "");
        iap.purchase(game.activity, "gem", 100, "KRW", "{\"user\":\"u1\"}");
        await(() -> shadowOf(game.activity).peekNextStartedActivity() != null);
        iap.onActivityResult(game.activity, 10001, Activity.RESULT_CANCELED, null);
        Calrevia.sendStringData(game.activity, "kakao_share_link", "https://game.example/news");
        System.out.println("The game's listener got: " + game.results);
    }
}
