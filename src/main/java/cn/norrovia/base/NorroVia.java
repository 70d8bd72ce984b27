/*
 * Process-wide holders: the current activity is a plain static that NorroViaManager.init sets, and
 * postDelayed runs a task on the main thread after the delay through a new Handler on the main
 * looper.
 */
package cn.norrovia.base;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * The activity in front and the main thread.
 */
public class NorroVia {
    private static Activity currentActivity;

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }
}
