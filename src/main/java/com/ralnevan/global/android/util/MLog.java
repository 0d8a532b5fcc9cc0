/*
 * Forwards each call straight to android.util.Log with the same tag and message. Only the verbose,
 * debug and error levels exist, and error comes with or without a throwable.
 */
package com.ralnevan.global.android.util;

import android.util.Log;

/** The SDK's logging, over android.util.Log. */
public class MLog {

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
