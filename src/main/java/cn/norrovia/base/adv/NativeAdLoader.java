/*
 * NativeAdManager calls load once, right after its creator builds the loader.
 */
package cn.norrovia.base.adv;

/**
 * Requests one native ad from a platform and answers its NativeAdLoadListener.
 */
public interface NativeAdLoader {
    void load();
}
