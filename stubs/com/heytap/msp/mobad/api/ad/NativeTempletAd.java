/* Stand-in for Oppo's ad SDK (an outside ad service): called members only. */
package com.heytap.msp.mobad.api.ad;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.heytap.msp.mobad.api.MobAdManager;
import com.heytap.msp.mobad.api.listener.INativeTempletAdListener;
import com.heytap.msp.mobad.api.params.INativeTempletAdView;
import com.heytap.msp.mobad.api.params.NativeAdError;

import java.util.Collections;

/**
 * Loads one template ad: a solid green view (a tap is a click) with a red close box (tag "close").
 */
public class NativeTempletAd {
    private static final int COLOR = 0xFF4CAF50;
    private static final int CLOSE_COLOR = 0xFFF44336;
    private final Context context;
    private final INativeTempletAdListener listener;
    private boolean destroyed;

    public NativeTempletAd(Context context, String posId, Object adParams, INativeTempletAdListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void loadAd() {
        MobAdManager.post(() -> {
            if (destroyed) {
                return;
            }
            String error = MobAdManager.takeLoadError();
            if (error != null) {
                listener.onAdFailed(new NativeAdError(-1, error));
            } else {
                listener.onAdSuccess(Collections.<INativeTempletAdView>singletonList(new TempletAdView()));
            }
        }, 0);
    }

    public void destroyAd() {
        destroyed = true;
    }

    private class TempletAdView implements INativeTempletAdView {
        private FrameLayout view;

        @Override
        public View getAdView() {
            if (view == null) {
                view = new FrameLayout(context);
                view.setBackgroundColor(COLOR);
                view.setMinimumHeight(200);
                view.setOnClickListener(v -> listener.onAdClick(this));
                View close = new View(context);
                close.setBackgroundColor(CLOSE_COLOR);
                close.setTag("close");
                close.setOnClickListener(v -> listener.onAdClose(this));
                view.addView(close, new FrameLayout.LayoutParams(48, 48, Gravity.TOP | Gravity.END));
            }
            return view;
        }

        @Override
        public void render() {
            MobAdManager.post(() -> {
                listener.onRenderSuccess(this);
                listener.onAdShow(this);
            }, 0);
        }

        @Override
        public void destroy() {
            if (view != null && view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
    }
}
