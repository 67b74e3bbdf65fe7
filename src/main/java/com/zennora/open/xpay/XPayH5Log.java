/*
 * Routes all SDK logging to android.util.Log under one tag; debug messages print only while
 * enablePrintDebug is true, which XPayH5.setTest sets, while info and error messages always print.
 */
package com.zennora.open.xpay;

import android.util.Log;

public final class XPayH5Log {

    static boolean enablePrintDebug = false;
    private static final String TAG = "XPayH5";

    public static void d(String msg) {
        if (enablePrintDebug) Log.d(TAG, msg);
    }

    public static void d(String msg, Throwable throwable) {
        if (enablePrintDebug) Log.d(TAG, msg, throwable);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    /**
     * The tag argument is not used; the fixed TAG is logged instead.
     */
    public static void i(String tag, String msg, Throwable throwable) {
        Log.i(TAG, msg, throwable);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable throwable) {
        Log.e(TAG, msg, throwable);
    }
}
