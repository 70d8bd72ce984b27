/* Stand-in for Oppo's ad SDK (an outside ad service): called members only. */
package com.heytap.msp.mobad.api.ad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.heytap.msp.mobad.api.MobAdManager;
import com.heytap.msp.mobad.api.listener.ISplashAdListener;
import com.heytap.msp.mobad.api.params.SplashAdParams;

/**
 * Fetches at construction; the ad, a solid view over the activity, shows for SHOW_MILLIS and is
 * then dismissed. A tap on it is a click.
 */
public class SplashAd {
    public static final long SHOW_MILLIS = 3000;
    private static final int COLOR = 0xFF3F51B5;
    private View adView;
    private boolean destroyed;

    public SplashAd(final Activity activity, final String posId, final ISplashAdListener listener, SplashAdParams params) {
        MobAdManager.post(() -> {
            if (destroyed) {
                return;
            }
            String error = MobAdManager.takeLoadError();
            if (error != null) {
                listener.onAdFailed(error);
                listener.onAdFailed(-1, error);
                return;
            }
            adView = new View(activity);
            adView.setBackgroundColor(COLOR);
            adView.setOnClickListener(v -> listener.onAdClick());
            activity.addContentView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            listener.onAdShow();
            listener.onAdShow(posId);
            MobAdManager.post(() -> {
                if (!destroyed) {
                    removeView();
                    listener.onAdDismissed();
                }
            }, SHOW_MILLIS);
        }, 0);
    }

    private void removeView() {
        if (adView != null && adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
    }

    public void destroyAd() {
        destroyed = true;
        removeView();
    }
}
