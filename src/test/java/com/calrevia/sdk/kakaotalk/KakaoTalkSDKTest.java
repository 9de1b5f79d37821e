package com.calrevia.sdk.kakaotalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.calrevia.sdk.Game;
import com.calrevia.sdkbase.Calrevia;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KakaoTalkSDKTest {

    private Game game;

    @Before
    public void setUp() throws Exception {
        game = new Game();
        game.server.stop();
    }

    /** Sends a job as the game does; gives the intent it started, or null. */
    private Intent send(String jobType, String data) {
        Calrevia.sendStringData(game.activity, jobType, data);
        // getNextStartedActivity removes the intent it returns, so each send sees only its own
        // intent, or null when the job started none.
        return shadowOf(game.activity).getNextStartedActivity();
    }

    @Test
    public void linkSendsReachKakaoTalkAndCallBack() {
        // Uri.decode undoes the percent-encoding of request_url.
        assertEquals("kakaolink://send?request_url=https://game.example/a",
                Uri.decode(send("kakao_share_link", "https://game.example/a").getDataString()));
        // org.json accepts the single-quoted JSON; templateId, title and serverCallbackArgs are
        // expected as template_id, a ${title} argument and extras.
        assertTrue(Uri.decode(send("kakao_share_with_template",
                "{'templateId':'42','title':'T','description':'D','serverCallbackArgs':{'user':'u1'}}").getDataString())
                .matches(".*template_id=42.*\"\\$\\{title}\":\"T\".*extras=\\{\"user\":\"u1\"}"));
        assertTrue(send("kakao_share_text_with_link", "{'text':'hi','url':'https://game.example','serverCallbackArgs':{}}")
                .getData().getQueryParameter("template_json").contains("\"text\":\"hi\""));
        Calrevia.sendBytesData(game.activity, "kakao_share_bytes_img", new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        assertTrue(shadowOf(game.activity).getNextStartedActivity().getDataString().contains("temp.png"));
        // One SUCCESS for each link-style job, the bytes job included.
        assertEquals(List.of("share SUCCESS", "share SUCCESS", "share SUCCESS", "share SUCCESS"), game.results);
    }

    @Test
    public void plainSharesGoToKakaoTalkWithoutCallback() {
        Intent text = send("kakao_share_text", "hello").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.kakao.talk", text.getPackage());
        assertEquals("hello", text.getStringExtra(Intent.EXTRA_TEXT));
        Intent image = send("kakao_share_img", "https://game.example/a.png").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("https://game.example/a.png"), image.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(List.of(), game.results);
    }

    @Test
    public void badDataEmptyImageAndUnknownTypeSendNothing() {
        assertNull(send("kakao_share_with_template", "{'templateId':'42'}"));
        assertNull(send("kakao_share_text_with_link", "not json"));
        // An unknown job type starts nothing and reports nothing, which is why four bad sends give
        // three ERRORs.
        assertNull(send("kakao_share_video", "https://game.example"));
        Calrevia.sendBytesData(game.activity, "kakao_share_bytes_img", new byte[0]);
        assertNull(shadowOf(game.activity).getNextStartedActivity());
        assertEquals(List.of("share ERROR", "share ERROR", "share ERROR"), game.results);
        // Expected to be null even though a default is given.
        assertNull(new KakaoTalkSDK().getSDKConfig("appKey", "default"));
    }
}
