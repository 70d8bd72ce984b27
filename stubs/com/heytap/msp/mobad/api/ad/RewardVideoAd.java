/* Stand-in for Oppo's ad SDK (an outside ad service): called members only. */
package com.heytap.msp.mobad.api.ad;

import android.content.Context;

import com.heytap.msp.mobad.api.MobAdManager;
import com.heytap.msp.mobad.api.listener.IRewardVideoAdListener;
import com.heytap.msp.mobad.api.params.RewardVideoAdParams;

/**
 * A loaded video plays for VIDEO_MILLIS, then completes, rewards and closes; closePlaying (a
 * test's own call: the player closes the video) ends it before the reward.
 */
public class RewardVideoAd {
    public static final long VIDEO_MILLIS = 15000;
    private static RewardVideoAd playing;
    private final String posId;
    private final IRewardVideoAdListener listener;
    private boolean loaded;
    private boolean destroyed;
    private boolean closed;

    public RewardVideoAd(Context context, String posId, IRewardVideoAdListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAd(RewardVideoAdParams params) {
        MobAdManager.post(() -> {
            if (destroyed) {
                return;
            }
            String error = MobAdManager.takeLoadError();
            if (error != null) {
                listener.onAdFailed(error);
                listener.onAdFailed(-1, error);
            } else {
                loaded = true;
                listener.onAdSuccess();
            }
        }, 0);
    }

    public void showAd() {
        if (!loaded) {
            MobAdManager.post(() -> listener.onVideoPlayError("video not loaded"), 0);
            return;
        }
        loaded = false;
        closed = false;
        playing = this;
        MobAdManager.post(listener::onVideoPlayStart, 0);
        MobAdManager.post(() -> {
            if (closed || destroyed) {
                return;
            }
            closed = true;
            playing = null;
            listener.onVideoPlayComplete();
            listener.onReward();
            listener.onVideoPlayClose(VIDEO_MILLIS);
        }, VIDEO_MILLIS);
    }

    /** A test's own call: the player closes the playing video now. */
    public static void closePlaying() {
        RewardVideoAd ad = playing;
        if (ad != null) {
            playing = null;
            ad.closed = true;
            ad.listener.onVideoPlayClose(0);
        }
    }

    public String getRewardScene() {
        return posId;
    }

    public void destroyAd() {
        destroyed = true;
    }
}
