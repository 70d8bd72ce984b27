/* Stand-in for Oppo's ad SDK (an outside ad service): called members only. */
package com.heytap.msp.mobad.api.listener;

public interface ISplashAdListener {
    void onAdShow();

    void onAdShow(String arg);

    void onAdFailed(int code, String msg);

    void onAdFailed(String msg);

    void onAdDismissed();

    void onAdClick();
}
