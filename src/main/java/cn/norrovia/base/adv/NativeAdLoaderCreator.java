/*
 * Registered per ad key in NativeAdManager, which builds a new loader for each request not served
 * from cache.
 */
package cn.norrovia.base.adv;

import android.app.Activity;

public interface NativeAdLoaderCreator {
    NativeAdLoader create(Activity activity, String advId, String tag, NativeAdLoadListener callback);
}
