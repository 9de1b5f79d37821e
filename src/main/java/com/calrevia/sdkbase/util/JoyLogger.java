/*
 * Forwards to android.util.Log, tagging each message with the given class's simple name, such as
 * "Calrevia".
 */
package com.calrevia.sdkbase.util;

import android.util.Log;

public final class JoyLogger {

    public static void i(Class<?> cls, String msg) {
        Log.i(cls.getSimpleName(), msg);
    }

    public static void e(Class<?> cls, String msg) {
        Log.e(cls.getSimpleName(), msg);
    }

    public static void e(Class<?> cls, String msg, Throwable tr) {
        Log.e(cls.getSimpleName(), msg, tr);
    }
}
