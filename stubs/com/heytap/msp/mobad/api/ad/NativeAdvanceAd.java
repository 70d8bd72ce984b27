/* Stand-in for Oppo's ad SDK (an outside ad service): called members only. */
package com.heytap.msp.mobad.api.ad;

import android.content.Context;

import com.heytap.msp.mobad.api.MobAdManager;
import com.heytap.msp.mobad.api.listener.INativeAdvanceLoadListener;
import com.heytap.msp.mobad.api.params.INativeAdvanceData;

import java.util.Collections;

/**
 * Loads one native ad: plain text named after its position id, for the app to draw.
 */
public class NativeAdvanceAd {
    private final String posId;
    private final INativeAdvanceLoadListener listener;

    public NativeAdvanceAd(Context context, String posId, INativeAdvanceLoadListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAd() {
        MobAdManager.post(() -> {
            String error = MobAdManager.takeLoadError();
            if (error != null) {
                listener.onAdFailed(-1, error);
                return;
            }
            listener.onAdSuccess(Collections.<INativeAdvanceData>singletonList(new INativeAdvanceData() {
                @Override
                public String getTitle() {
                    return "Ad " + posId;
                }

                @Override
                public String getDesc() {
                    return "A plain ad of position " + posId;
                }

                @Override
                public String getIconUrl() {
                    return "";
                }

                @Override
                public String getClickBnText() {
                    return "Open";
                }

                @Override
                public void onClick() {
                    // A plain ad has no landing page to open.
                }
            }));
        }, 0);
    }
}
