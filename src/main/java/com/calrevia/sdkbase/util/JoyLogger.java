package com.calrevia.sdkbase.util;

import android.util.Log;

/** Logs through android.util.Log with the class's simple name as tag. */
public final class JoyLogger {

    private JoyLogger() {
    }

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
