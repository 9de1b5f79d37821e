/*
 * Bridges string and byte share requests to the Kakao link SDK and to send intents aimed at the
 * com.kakao.talk package, as an AbstractActivity plugin. onActivityCreate must run first: it
 * initializes the Kakao context service, builds the shared callback that reports link results
 * through joyCallback.shareCallback, and registers the job-type keys in functionList.
 * sendStringData and sendBytesData dispatch on those keys. Byte images are written to a cache file
 * and uploaded, and the returned URL is then shared as a feed template through the same callback.
 */
package com.calrevia.sdk.kakaotalk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calrevia.sdkbase.define.AbstractActivity;
import com.calrevia.sdkbase.define.CalreviaListener;
import com.calrevia.sdkbase.util.JoyLogger;
import com.kakao.common.KakaoContextService;
import com.kakao.kakaolink.v2.KakaoLinkResponse;
import com.kakao.kakaolink.v2.KakaoLinkService;
import com.kakao.message.template.ContentObject;
import com.kakao.message.template.FeedTemplate;
import com.kakao.message.template.LinkObject;
import com.kakao.message.template.TextTemplate;
import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;
import com.kakao.network.storage.ImageUploadResponse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KakaoTalkSDK extends AbstractActivity {

    // string
    private static final String SHARE_LINK = "kakao_share_link";
    /**
     * Job types whose data arrives as a string through sendStringData.
     */
    private static final String SEND_TEXT = "kakao_share_text";
    private static final String SEND_IMAGE = "kakao_share_img";
    private static final String SHARE_WITH_TEMPLATE = "kakao_share_with_template";
    private static final String SHARE_TEXT_WITH_LINK = "kakao_share_text_with_link";

    // bytes
    private static final String SHARE_BYTES_IMAGE = "kakao_share_bytes_img";

    /**
     * Shared by the link, template, text-link and feed-image shares; it stays null until
     * onActivityCreate runs.
     */
    private ResponseCallback<KakaoLinkResponse> callback;

    @Override
    public void onActivityCreate(Context applicationContext) {
        KakaoContextService.getInstance().initialize(applicationContext);
        callback = new ResponseCallback<KakaoLinkResponse>() {

            @Override
            public void onFailure(ErrorResult errorResult) {
                JoyLogger.i(KakaoTalkSDK.class, "callback error:" + errorResult.getErrorMessage());
                // The error message is only logged; the caller gets ERROR with an empty message.
                joyCallback.shareCallback(CalreviaListener.ResultDefine.ERROR, "");
            }

            @Override
            public void onSuccess(KakaoLinkResponse result) {
                JoyLogger.i(KakaoTalkSDK.class, "callback success");
                joyCallback.shareCallback(CalreviaListener.ResultDefine.SUCCESS, "");
            }
        };

        // Registers every job type this plugin handles, the string ones and the one byte one.
        functionList.add(SHARE_LINK);
        functionList.add(SEND_TEXT);
        functionList.add(SEND_IMAGE);
        functionList.add(SHARE_WITH_TEMPLATE);
        functionList.add(SHARE_TEXT_WITH_LINK);
        functionList.add(SHARE_BYTES_IMAGE);
    }

    @Override
    public void sendStringData(Activity activity, String jobType, String data) {
        // Unknown types, including the byte image key sent as a string, are only logged and get no
        // share callback.
        switch (jobType) {
            case SHARE_LINK:
                shareLink(activity, data);
                break;
            case SEND_TEXT:
                sendText(activity, data);
                break;
            case SEND_IMAGE:
                sendImage(activity, data);
                break;
            case SHARE_WITH_TEMPLATE:
                shareLinkWithTemplate(activity, data);
                break;
            case SHARE_TEXT_WITH_LINK:
                shareTextWithLink(activity, data);
                break;
            default:
                JoyLogger.e(KakaoTalkSDK.class, " sendStringData type:" + jobType + " is not defined");
                break;
        }
    }

    @Override
    public void sendBytesData(Activity activity, String jobType, byte[] data) {
        // Calling equals on the constant also handles a null jobType, which falls to the error
        // log.
        if (SHARE_BYTES_IMAGE.equals(jobType)) {
            shareImage(activity, data);
        } else {
            JoyLogger.e(KakaoTalkSDK.class, " sendBytesData type:" + jobType + " is not defined");
        }
    }

    @Override
    public String getSDKConfig(String key, String defValue) {
        // Returns null whatever key or defValue is passed.
        return null;
    }

    /**
     * Shares plain text through a chooser limited to the com.kakao.talk package; no share callback
     * is sent for it.
     */
    private void sendText(Activity activity, String text) {
        JoyLogger.i(KakaoTalkSDK.class, "sendText");
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        intent.setPackage("com.kakao.talk");
        activity.startActivity(Intent.createChooser(intent, "Choose an app to share"));
    }

    private void sendImage(Activity activity, String url) {
        JoyLogger.i(KakaoTalkSDK.class, "sendImage:" + url);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/png");
        // The url string is passed as the EXTRA_STREAM Uri with the type fixed at image/png; no
        // share callback is sent.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
        intent.setPackage("com.kakao.talk");
        activity.startActivity(Intent.createChooser(intent, "Choose an app to share"));
    }

    /**
     * data must be {"templateId","title","description","serverCallbackArgs":{...}}. A missing key
     * ends in ERROR. title and description fill the template's ${title} and ${description}.
     */
    private void shareLinkWithTemplate(Activity activity, String data) {
        JoyLogger.i(KakaoTalkSDK.class, "shareLinkWithTemplate:" + data);
        try {
            JSONObject jsonObject = new JSONObject(data);
            String templateID = jsonObject.getString("templateId");
            String title = jsonObject.getString("title");
            String description = jsonObject.getString("description");

            // Values are read with getString, which turns non-strings into text, e.g. {"uid":5}
            // becomes uid="5".
            Map<String, String> serverCallbackArgs = new HashMap<>();
            JSONObject callbackArgsJson = jsonObject.getJSONObject("serverCallbackArgs");
            Iterator<String> iterator = callbackArgsJson.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                serverCallbackArgs.put(key, callbackArgsJson.getString(key));
            }

            Map<String, String> templateArgs = new HashMap<>();
            templateArgs.put("${title}", title);
            templateArgs.put("${description}", description);
            // sendCustom sends the template by its ID; its result arrives in the shared callback.
            KakaoLinkService.getInstance().sendCustom(activity, templateID, templateArgs, serverCallbackArgs, callback);
        } catch (JSONException e) {
            String msg = e.getMessage();
            JoyLogger.e(KakaoTalkSDK.class, "sendFeedTemplate() pares json error：" + msg);
            // The JSON error text is passed on as the share result message.
            joyCallback.shareCallback(CalreviaListener.ResultDefine.ERROR, msg);
        }
    }

    private void shareLink(Activity activity, String link) {
        JoyLogger.i(KakaoTalkSDK.class, "shareLink:" + link);
        // The link is sent with sendScrap; its result arrives in the shared callback.
        KakaoLinkService.getInstance().sendScrap(activity, link, callback);
    }

    /**
     * data must be {"text","url","serverCallbackArgs":{...}}. url serves as both the web and the
     * mobile web link. A JSON error ends in ERROR.
     */
    private void shareTextWithLink(Activity activity, String data) {
        try {
            JSONObject object = new JSONObject(data);
            String text = object.getString("text");
            String url = object.getString("url");

            Map<String, String> serverCallbackArgs = new HashMap<>();
            JSONObject callbackArgsJson = object.getJSONObject("serverCallbackArgs");
            Iterator<String> iterator = callbackArgsJson.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                serverCallbackArgs.put(key, callbackArgsJson.getString(key));
            }

            // url fills both the web and the mobile web link of the text template.
            TextTemplate params = TextTemplate.newBuilder(text, LinkObject.newBuilder().setWebUrl(url).setMobileWebUrl(url).build()).build();
            KakaoLinkService.getInstance().sendDefault(activity, params, serverCallbackArgs, callback);
        } catch (JSONException e) {
            String msg = e.getMessage();
            JoyLogger.e(KakaoTalkSDK.class, "sendFeedTemplate() pares json error：" + msg);
            joyCallback.shareCallback(CalreviaListener.ResultDefine.ERROR, msg);
        }
    }

    private void shareImage(Activity activity, byte[] data) {
        // Every call writes to the same temp.png in the cache directory, replacing the previous
        // image.
        File file = new File(activity.getCacheDir(), "temp.png");

        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            // The upload starts before the finally block closes the streams, so flush is what puts
            // all the bytes into the file first.
            bufferedOutputStream.write(data);
            bufferedOutputStream.flush();

            uploadImage(activity, file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            joyCallback.shareCallback(CalreviaListener.ResultDefine.ERROR, "");
        } catch (IOException e) {
            e.printStackTrace();
            joyCallback.shareCallback(CalreviaListener.ResultDefine.ERROR, "");
        } finally {
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void uploadImage(final Activity activity, File file) {
        // The upload is asynchronous; a failure reports ERROR, and a success shares the URL of the
        // uploaded image.
        KakaoLinkService.getInstance().uploadImage(activity, false, file, new ResponseCallback<ImageUploadResponse>() {

            @Override
            public void onFailure(ErrorResult errorResult) {
                JoyLogger.e(KakaoTalkSDK.class, errorResult.toString());
                joyCallback.shareCallback(CalreviaListener.ResultDefine.ERROR, "");
            }

            @Override
            public void onSuccess(ImageUploadResponse result) {
                String url = result.getOriginal().getUrl();
                JoyLogger.i(KakaoTalkSDK.class, "uploadImage success, url:" + url);
                // This calls the String overload, which shares the URL instead of writing a file
                // again.
                shareImage(activity, url);
            }
        });
    }

    private void shareImage(Activity activity, String url) {
        // Title and description are empty strings, and url is used both as the content image and
        // as the web and mobile web links.
        FeedTemplate params = FeedTemplate
                .newBuilder(ContentObject.newBuilder(
                        "", url,
                        LinkObject.newBuilder()
                                .setWebUrl(url)
                                .setMobileWebUrl(url)
                                .build()
                ).setDescrption("").build())
                .build();

        // sendDefault is called without server callback args; its result arrives in the shared
        // callback.
        KakaoLinkService.getInstance().sendDefault(activity, params, callback);
    }

}
