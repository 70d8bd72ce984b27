/*
 * Thin wrappers that pass tag and message straight to android.util.Log at info, error, warn and
 * debug level; the one-argument debug uses the tag NorroVia.
 */
package cn.norrovia.base;

import android.util.Log;

/**
 * The framework's log, on android.util.Log.
 */
public class ULLog {
    private static final String DEFAULT_TAG = "NorroVia";

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String msg) {
        debug(DEFAULT_TAG, msg);
    }
}
