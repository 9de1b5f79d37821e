/*
 * Static entry point for the game: init stores the order-server URL and listener and registers
 * modules, sends go to the first module listing the job type, and getOrder and checkOrder post
 * JSON to /order and /check. purchaseClose forwards to the stored listener without a check, so
 * init must run first.
 */
package com.calrevia.sdkbase;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calrevia.sdkbase.define.AbstractActivity;
import com.calrevia.sdkbase.define.CalreviaListener;
import com.calrevia.sdkbase.define.HttpDataEntity;
import com.calrevia.sdkbase.util.JoyLogger;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

public final class Calrevia {

    public interface OrderListener {
        void onResponse(HttpDataEntity entity);
    }

    private static final List<AbstractActivity> modules = new ArrayList<>();
    private static String serverUrl;
    private static CalreviaListener listener;

    /** serverUrl is the base URL of the game's order server, from the game's settings. */
    public static void init(Context context, String serverUrl, CalreviaListener listener, AbstractActivity... modules) {
        Calrevia.serverUrl = serverUrl;
        Calrevia.listener = listener;
        // Cleared so that calling init again replaces the module list instead of appending to it.
        Calrevia.modules.clear();
        for (AbstractActivity module : modules) {
            // The listener is set before onActivityCreate, so a module can report from inside its
            // own setup.
            module.joyCallback = listener;
            module.onActivityCreate(context.getApplicationContext());
            Calrevia.modules.add(module);
        }
    }

    public static void sendStringData(Activity activity, String jobType, String data) {
        AbstractActivity module = moduleFor(jobType);
        if (module != null) module.sendStringData(activity, jobType, data);
    }

    public static void sendBytesData(Activity activity, String jobType, byte[] data) {
        AbstractActivity module = moduleFor(jobType);
        if (module != null) module.sendBytesData(activity, jobType, data);
    }

    /**
     * The first registered module whose functionList holds the type wins; for an unknown type it
     * logs and returns null, so the send does nothing and the game's listener hears nothing.
     */
    private static AbstractActivity moduleFor(String jobType) {
        for (AbstractActivity module : modules) {
            if (module.functionList.contains(jobType)) return module;
        }
        JoyLogger.e(Calrevia.class, "job type:" + jobType + " is not defined");
        return null;
    }

    public static void purchaseClose(CalreviaListener.ResultDefine result, String message) {
        listener.purchaseCallback(result, message);
    }

    /** Posts params to the order endpoint off the caller's thread; the reply comes on the main thread. */
    public static void getOrder(Map<String, Object> params, OrderListener orderListener) {
        // Bound to the main looper, so the reply lands on the main thread whatever thread called
        // getOrder.
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            HttpDataEntity entity = post("/order", params);
            main.post(() -> orderListener.onResponse(entity));
        }).start();
    }

    /** Blocks until the check endpoint replies. */
    public static HttpDataEntity checkOrder(String payType, String data, String signature) {
        Map<String, Object> params = new HashMap<>();
        params.put("pay_type", payType);
        params.put("data", data);
        params.put("signature", signature);
        return post("/check", params);
    }

    private static HttpDataEntity post(String path, Map<String, Object> params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new JSONObject(params).toString().getBytes("UTF-8"));
            }
            // The \\A delimiter reads the whole body as one token; an HTTP error status makes
            // getInputStream throw and an empty body makes next throw, and both end as
            // NETWORK_ERROR below.
            JSONObject reply = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
            // The body's code is required, message defaults to an empty string, and data defaults
            // to null when absent or not an object.
            return new HttpDataEntity(reply.getInt("code"), reply.optString("message"), reply.optJSONObject("data"));
        } catch (Exception e) {
            JoyLogger.e(Calrevia.class, "post " + path, e);
            return new HttpDataEntity(HttpDataEntity.NETWORK_ERROR, String.valueOf(e), null);
        }
    }
}
