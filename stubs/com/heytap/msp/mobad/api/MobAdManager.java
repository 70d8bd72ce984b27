/*
 * Stand-in for Oppo's ad SDK (an outside ad service). It serves plain ads: a solid-colour view, a
 * native ad's text, a video that plays through. A test's own call can make the next load fail or
 * close the playing video early.
 */
package com.heytap.msp.mobad.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobAdManager {
    private static MobAdManager instance;
    private static String nextLoadError;
    private boolean inited;

    public interface InitListener {
        void onSuccess();

        void onFailed(String msg);
    }

    public static synchronized MobAdManager getInstance() {
        if (instance == null) {
            instance = new MobAdManager();
        }
        return instance;
    }

    /** Starts the SDK for an app id; an empty id is refused. */
    public void init(Context context, String appId, InitListener listener) {
        inited = appId != null && !appId.isEmpty();
        if (inited) {
            listener.onSuccess();
        } else {
            listener.onFailed("empty app id");
        }
    }

    /** A test's own call: the next ad load fails with this message. */
    public static void failNextLoad(String msg) {
        nextLoadError = msg;
    }

    /** The error of this load, or null when it succeeds. */
    public static String takeLoadError() {
        String error = nextLoadError;
        nextLoadError = null;
        if (error == null && !getInstance().inited) {
            error = "sdk not inited";
        }
        return error;
    }

    public static void post(Runnable runnable, long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delay);
    }
}
