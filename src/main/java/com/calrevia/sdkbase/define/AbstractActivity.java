/*
 * Base for a module that Calrevia.init registers: the module fills functionList with the job types
 * it serves, Calrevia routes sends by that list, and joyCallback carries the game's listener.
 */
package com.calrevia.sdkbase.define;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractActivity {

    public final List<String> functionList = new ArrayList<>();

    public CalreviaListener joyCallback;

    public abstract void onActivityCreate(Context applicationContext);

    public abstract void sendStringData(Activity activity, String jobType, String data);

    public abstract void sendBytesData(Activity activity, String jobType, byte[] data);

    public abstract String getSDKConfig(String key, String defValue);
}
