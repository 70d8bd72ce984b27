/* Stand-in for Oppo's ad SDK (an outside ad service): called members only. */
package com.heytap.msp.mobad.api.listener;

import com.heytap.msp.mobad.api.params.INativeTempletAdView;
import com.heytap.msp.mobad.api.params.NativeAdError;

import java.util.List;

public interface INativeTempletAdListener {
    void onAdSuccess(List<INativeTempletAdView> ads);

    void onAdClick(INativeTempletAdView ad);

    void onAdShow(INativeTempletAdView ad);

    void onAdFailed(NativeAdError error);

    void onAdClose(INativeTempletAdView ad);

    void onRenderSuccess(INativeTempletAdView ad);

    void onRenderFailed(NativeAdError error, INativeTempletAdView ad);
}
