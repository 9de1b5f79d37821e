package com.calrevia.sdk.kakaotalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.calrevia.sdk.Game;
import com.calrevia.sdkbase.Calrevia;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class KakaoTalkSDKTest {

    private Game game;
    private Activity activity;
    private ShadowActivity started;

    @Before
    public void setUp() throws Exception {
        game = new Game();
        game.server.stop();
        activity = game.activity;
        started = shadowOf(activity);
    }

    /** The KakaoTalk link that the last send started. */
    private String link() {
        return Uri.decode(started.getNextStartedActivity().getDataString());
    }

    @Test
    public void linkSendsReachKakaoTalkAndCallBack() {
        Calrevia.sendStringData(activity, "kakao_share_link", "https://game.example/news");
        assertTrue(link().contains("request_url=https://game.example/news"));
        Calrevia.sendStringData(activity, "kakao_share_with_template",
                "{'templateId':'42','title':'T','description':'D','serverCallbackArgs':{'user':'u1'}}");
        assertTrue(link().matches(".*template_id=42.*\"\\$\\{title}\":\"T\".*extras=\\{\"user\":\"u1\"}"));
        Calrevia.sendStringData(activity, "kakao_share_text_with_link",
                "{'text':'hi','url':'https://game.example','serverCallbackArgs':{}}");
        assertTrue(link().contains("\"text\":\"hi\""));
        Calrevia.sendBytesData(activity, "kakao_share_bytes_img", new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        assertTrue(link().contains("temp.png"));
        assertEquals(List.of("share SUCCESS", "share SUCCESS", "share SUCCESS", "share SUCCESS"), game.results);
    }

    @Test
    public void plainSharesGoToKakaoTalkWithoutCallback() {
        Calrevia.sendStringData(activity, "kakao_share_text", "hello");
        Intent text = started.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.kakao.talk", text.getPackage());
        assertEquals("hello", text.getStringExtra(Intent.EXTRA_TEXT));
        Calrevia.sendStringData(activity, "kakao_share_img", "https://game.example/a.png");
        Intent image = started.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("https://game.example/a.png"), image.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(List.of(), game.results);
    }

    @Test
    public void badDataEmptyImageAndUnknownTypeSendNothing() {
        Calrevia.sendStringData(activity, "kakao_share_with_template", "{'templateId':'42'}");
        Calrevia.sendStringData(activity, "kakao_share_text_with_link", "not json");
        Calrevia.sendStringData(activity, "kakao_share_video", "https://game.example");
        Calrevia.sendBytesData(activity, "kakao_share_bytes_img", new byte[0]);
        assertNull(started.getNextStartedActivity());
        assertEquals(List.of("share ERROR"), game.results);
        assertNull(new KakaoTalkSDK().getSDKConfig("appKey", "default"));
    }
}
