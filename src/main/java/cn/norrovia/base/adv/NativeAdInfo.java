/*
 * Pairs a loaded ad's platform object with its click action; loadTime records the construction
 * time, which NativeAdManager compares with its expireTime. clickAction must not be null, or
 * performClick throws.
 */
package cn.norrovia.base.adv;

/**
 * One loaded native ad: the platform's data and the click it performs.
 */
public class NativeAdInfo {
    private final Object adData;
    private final Runnable clickAction;
    final long loadTime = System.currentTimeMillis();

    public NativeAdInfo(Object adData, Runnable clickAction) {
        this.adData = adData;
        this.clickAction = clickAction;
    }

    public Object getAdData() {
        return adData;
    }

    public void performClick() {
        clickAction.run();
    }
}
