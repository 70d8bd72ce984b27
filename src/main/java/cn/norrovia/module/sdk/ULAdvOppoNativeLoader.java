/*
 * Each load call makes a new platform native ad request for advId on the stored activity. The
 * listener turns the platform's answer into NativeAdLoadListener calls. The first ad of a
 * non-empty list becomes a NativeAdInfo whose click action calls that ad's onClick. A null or
 * empty list, or a platform error, becomes onLoadFailed.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;

import com.eclipsesource.json.JsonObject;
import com.heytap.msp.mobad.api.ad.NativeAdvanceAd;
import com.heytap.msp.mobad.api.listener.INativeAdvanceLoadListener;
import com.heytap.msp.mobad.api.params.INativeAdvanceData;

import java.util.List;

import cn.norrovia.base.adv.NativeAdInfo;
import cn.norrovia.base.adv.NativeAdLoadListener;
import cn.norrovia.base.adv.NativeAdLoader;

/**
 * Loads one Oppo native ad; its NativeAdInfo carries the INativeAdvanceData and clicks through it.
 */
public class ULAdvOppoNativeLoader implements NativeAdLoader {
    private final Activity activity;
    private final String advId;
    private final NativeAdLoadListener callback;

    public ULAdvOppoNativeLoader(Activity activity, String advId, JsonObject advConfig, NativeAdLoadListener callback) {
        this.activity = activity;
        this.advId = advId;
        this.callback = callback;
    }

    @Override
    public void load() {
        new NativeAdvanceAd(activity, advId, new INativeAdvanceLoadListener() {
            @Override
            public void onAdSuccess(List<INativeAdvanceData> ads) {
                if (ads == null || ads.isEmpty()) {
                    callback.onLoadFailed("ad list is null");
                    return;
                }
                // Only the first ad is used; any further ads in the list are dropped.
                final INativeAdvanceData data = ads.get(0);
                callback.onLoadSuccess(new NativeAdInfo(data, new Runnable() {
                    @Override
                    public void run() {
                        data.onClick();
                    }
                }));
            }

            @Override
            public void onAdFailed(int code, String msg) {
                // For example, code 5 with message "none" gives "errCode=5;errMsg=none".
                callback.onLoadFailed("errCode=" + code + ";errMsg=" + msg);
            }
        }).loadAd();
    }
}
