/*
 * Stand-in for the Kakao SDK's link service and Kakao's image server. A send starts a
 * kakaolink://send intent for KakaoTalk with the template, or its id and arguments, and the server
 * callback arguments. An upload answers with the file's own URL.
 */
package com.kakao.kakaolink.v2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.kakao.message.template.TemplateParams;
import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;
import com.kakao.network.storage.ImageUploadResponse;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

public class KakaoLinkService {

    private static final KakaoLinkService instance = new KakaoLinkService();

    public static KakaoLinkService getInstance() {
        return instance;
    }

    public void sendScrap(Context context, String url, ResponseCallback<KakaoLinkResponse> callback) {
        send(context, "request_url=" + Uri.encode(url), null, callback);
    }

    public void sendDefault(Context context, TemplateParams template, ResponseCallback<KakaoLinkResponse> callback) {
        sendDefault(context, template, null, callback);
    }

    public void sendDefault(Context context, TemplateParams template, Map<String, String> serverCallbackArgs,
                            ResponseCallback<KakaoLinkResponse> callback) {
        send(context, "template_json=" + Uri.encode(template.toJson()), serverCallbackArgs, callback);
    }

    public void sendCustom(Context context, String templateId, Map<String, String> templateArgs,
                           Map<String, String> serverCallbackArgs, ResponseCallback<KakaoLinkResponse> callback) {
        send(context, "template_id=" + Uri.encode(templateId) + "&template_args=" + json(templateArgs), serverCallbackArgs, callback);
    }

    /**
     * Ignores secureResource and sends nothing; the SDK uploads the file and answers with a URL on
     * Kakao's server, not a local file URI.
     */
    public void uploadImage(Context context, boolean secureResource, File file, ResponseCallback<ImageUploadResponse> callback) {
        if (file.length() == 0) {
            callback.onFailure(new ErrorResult("empty or missing image " + file));
        } else {
            callback.onSuccess(new ImageUploadResponse(Uri.fromFile(file).toString()));
        }
    }

    private static String json(Map<String, String> map) {
        return Uri.encode(new JSONObject(map).toString());
    }

    private static void send(Context context, String query, Map<String, String> serverCallbackArgs,
                             ResponseCallback<KakaoLinkResponse> callback) {
        String extras = serverCallbackArgs == null ? "" : "&extras=" + json(serverCallbackArgs);
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("kakaolink://send?" + query + extras)).setPackage("com.kakao.talk"));
            // Reports success with an empty response once the intent starts; the SDK first has
            // Kakao's server validate the template.
            callback.onSuccess(new KakaoLinkResponse());
        } catch (ActivityNotFoundException e) {
            callback.onFailure(new ErrorResult("KakaoTalk is not installed"));
        }
    }
}
