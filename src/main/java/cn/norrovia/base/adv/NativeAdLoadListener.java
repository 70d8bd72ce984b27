/*
 * Per-load callback: a loader answers either with the loaded ad or with an error message.
 */
package cn.norrovia.base.adv;

public interface NativeAdLoadListener {
    void onLoadSuccess(NativeAdInfo info);

    void onLoadFailed(String errMsg);
}
