/*
 * Three maps hold the state: creators by ad key, the cached ad per key, and the shown ad per game
 * advId. requestAdv serves a fresh cached ad or builds a loader and loads, and in either case
 * records the result as shown. getAdInfo, recycleAdInfo and removeAdInfo then work on those maps.
 */
package cn.norrovia.base.adv;

import android.app.Activity;

import com.eclipsesource.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

import cn.norrovia.utils.ULTool;

/**
 * Loads native ads through the loader registered for an ad key. A loaded ad serves the requests
 * of its key for expireTime milliseconds (0: every request loads anew) unless it is recycled;
 * each shown ad is kept under the advId of the game's request until it is removed.
 */
public class NativeAdManager {
    private final Map<String, NativeAdLoaderCreator> creators = new HashMap<>();
    private final Map<String, NativeAdInfo> cached = new HashMap<>();
    private final Map<String, NativeAdInfo> shown = new HashMap<>();
    private long expireTime;

    public interface LoadCallback {
        void onLoadFailed(JsonObject args, String key, String advId, String errMsg);

        void onLoadSuccess(JsonObject args, String key, String advId, NativeAdInfo info);
    }

    public void setExpireTime(long millis) {
        expireTime = millis;
    }

    public NativeAdLoaderCreator getCreator(String key) {
        return creators.get(key);
    }

    public void registerCreator(String key, NativeAdLoaderCreator creator) {
        creators.put(key, creator);
    }

    public void requestAdv(Activity activity, final String key, final String advId, final JsonObject args, final LoadCallback callback) {
        // The shown map is keyed by the advId in the game's args, which can differ from the advId
        // passed to the loader and the callback.
        final String requestAdvId = ULTool.getString(args, "advId", "");
        NativeAdInfo cachedInfo = cached.get(key);
        // A cached ad is served while its age is below expireTime. Loaded at 1000 with an
        // expireTime of 30000, it serves a request at 20000, and a request at 31000 loads anew.
        // With expireTime 0 nothing is ever cached.
        if (cachedInfo != null && System.currentTimeMillis() - cachedInfo.loadTime < expireTime) {
            shown.put(requestAdvId, cachedInfo);
            callback.onLoadSuccess(args, key, advId, cachedInfo);
            return;
        }
        NativeAdLoaderCreator creator = creators.get(key);
        if (creator == null) {
            callback.onLoadFailed(args, key, advId, "no loader for " + key);
            return;
        }
        creator.create(activity, advId, ULTool.getString(args, "tag", ""), new NativeAdLoadListener() {
            @Override
            public void onLoadSuccess(NativeAdInfo info) {
                // An ad is cached only when expiry is on, and a new ad replaces any older one for
                // the key.
                if (expireTime > 0) {
                    cached.put(key, info);
                }
                shown.put(requestAdvId, info);
                callback.onLoadSuccess(args, key, advId, info);
            }

            @Override
            public void onLoadFailed(String errMsg) {
                callback.onLoadFailed(args, key, advId, errMsg);
            }
        }).load();
    }

    public NativeAdInfo getAdInfo(String advId) {
        return shown.get(advId);
    }

    /**
     * The ad is used up: no later request is served with it.
     */
    public void recycleAdInfo(NativeAdInfo info) {
        // Drops one mapping whose value is this ad; its entry in shown stays until removeAdInfo.
        cached.values().remove(info);
    }

    public void removeAdInfo(String advId) {
        shown.remove(advId);
    }
}
