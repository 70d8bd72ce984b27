/*
 * Shows a mobad native template ad inside a full-screen FrameLayout overlay added to the game
 * activity's content view. Once the SDK reports it is initialized, initAdv reads a position config
 * for this ad id, then creates the NativeTempletAd with its listener and the container. showAdv
 * checks the load state, stores the show data and starts a load. The listener's onAdSuccess places
 * the first returned view through showAdView. onAdShow dims and raises the overlay for centered
 * ads, while onAdClose, closeAdv and onDestroy tear the views down on the main thread, and every
 * outcome is reported to ULAdvManager.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import cn.norrovia.base.NorroVia;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.adv.ULAdvObjectBase;
import cn.norrovia.base.adv.ULAdvManager;
import cn.norrovia.base.adv.AdvLogger;
import cn.norrovia.base.ULLog;
import cn.norrovia.utils.ULTool;
import cn.norrovia.utils.JsonUtil;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.heytap.msp.mobad.api.ad.NativeTempletAd;
import com.heytap.msp.mobad.api.listener.INativeTempletAdListener;
import com.heytap.msp.mobad.api.params.INativeTempletAdView;
import com.heytap.msp.mobad.api.params.NativeAdError;

import java.util.List;

public class ULAdvOppoTemplate extends ULAdvObjectBase {
    private static final String TAG = ULAdvOppoTemplate.class.getSimpleName();

    /**
     * Reset by showAdv on each show and set by the first onAdClick, so each show reports at most
     * one click.
     */
    private boolean clicked = false;
    private NativeTempletAd nativeAd;
    private FrameLayout adContainer;
    /**
     * The ad view currently placed in adContainer; onAdSuccess replaces it, and releaseAdView and
     * onDestroy destroy it and null it out.
     */
    private INativeTempletAdView adView;
    private double widthRatio = 0.6; // 占屏幕宽度比例
    /**
     * Pixel shift for x and y, computed in readPositionConfig from screen fractions and applied
     * after the view is laid out.
     */
    private int[] offsetPx = new int[]{0, 0};// 偏移量
    /**
     * Besides placing the view, this decides in onAdShow whether the overlay is dimmed and catches
     * touches.
     */
    private int gravity = Gravity.CENTER;

    public ULAdvOppoTemplate(String userData) {
        // The third argument joins the class name, "_" and userData, so userData "1" gives
        // "ULAdvOppoTemplate_1".
        super(userData, ULAdvManager.AdvType.template.name(), String.format("%s%s%s", ULAdvOppoTemplate.class.getSimpleName(), "_", userData));
        setModuleName("ULOppoAdv");
    }

    // 释放广告视图
    private void releaseAdView() {
        // The view changes run on the main looper whatever thread calls this, and they use the
        // adContainer that initAdv creates.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                adContainer.removeAllViews();
                adContainer.setClickable(false);
                // Going back to transparent undoes the 0x66000000 dim that onAdShow applies to
                // centered ads.
                adContainer.setBackgroundColor(0x00000000);
                if (adView != null) {
                    adView.destroy();
                    adView = null;
                }
            }
        });
    }

    /**
     * A null error is reported with a fixed text so the failure callbacks still get a message.
     */
    private static String errorToString(NativeAdError error) {
        return null != error ? error.toString() : "未知错误";
    }

    /**
     * Reads a map keyed by ad id, where each entry may hold "position" (one or two align words),
     * "width" (a screen-width fraction) and "offset" ([x, y] screen fractions).
     */
    private void readPositionConfig(Activity act) {
        //o_sdk_adv_oppo_template_ad_position读取广告位置配置
        JsonObject allConfig = ULTool.getConfigObject("o_sdk_adv_oppo_template_ad_position", null);
        // An entry for this ad id wins; the "*" entry is used only when there is none.
        JsonObject config = ULTool.getJsonObject(allConfig, getAdvId(), null);
        if (config == null) {
            config = ULTool.getJsonObject(allConfig, "*", null);
        }
        if (config == null) {
            ULLog.warn(TAG, "initPosition:oppo原生模板位置配置读取失败：" + allConfig);
            return;
        }

        //position
        JsonArray position = ULTool.getJsonArray(config, "position", null);
        // A missing or empty position list leaves gravity at CENTER, the offset at zero and
        // widthRatio at its 0.6 default.
        if (position == null || position.size() == 0) {
            return;
        }
        // Width is read only once a non-empty position list is present, so without one it stays
        // 0.6.
        widthRatio = JsonUtil.getDouble(config, "width", 0.6);
        ULLog.debug("widthRatio:" + widthRatio);

        // One entry sets the gravity alone, so ["top"] gives TOP with default horizontal
        // placement.
        if (position.size() == 1) {
            String align = ULTool.asString(position.get(0), "center");
            gravity = parseGravity(align);
        }

        if (position.size() == 2) {
            JsonValue first = position.get(0);
            JsonValue second = position.get(1);
            String firstAlign = ULTool.asString(first, "center");
            String secondAlign = ULTool.asString(second, "center");
            int gravity1 = parseGravity(firstAlign);
            int gravity2 = parseGravity(secondAlign);
            // Two words are OR-ed: ["left","top"] gives LEFT|TOP, while ["left","right"] or
            // ["top","bottom"] contradict each other and fall back to CENTER. A list of three or
            // more entries leaves the gravity unchanged.
            gravity = gravity1 | gravity2;
            if (gravity == (Gravity.LEFT | Gravity.RIGHT) || gravity == (Gravity.TOP | Gravity.BOTTOM)) {
                gravity = Gravity.CENTER;
            }
        }

        //offset
        JsonArray offset = ULTool.getJsonArray(config, "offset", null);
        // Fractions scale by screen size: 0.1 on a 1080 px wide screen gives 108 px. Negative
        // values shift left or up, and a list with fewer than two entries is ignored.
        if (offset != null && offset.size() >= 2) {
            double ox = ULTool.asDouble(offset.get(0), 0d);
            double oy = ULTool.asDouble(offset.get(1), 0d);
            offsetPx[0] = (int) (ox * ULTool.getScreenWidth(act));
            offsetPx[1] = (int) (oy * ULTool.getScreenHeight(act));
        }
    }

    private void showAdView(INativeTempletAdView adView, View view) {
        if (adContainer.getChildCount() > 0) {
            adContainer.removeAllViews();
        }
        // The width is a fraction of the current activity's screen width, for example 0.6 × 1080 =
        // 648 px, and the height wraps the content.
        int width = (int) (widthRatio * ULTool.getScreenWidth(NorroVia.getCurrentActivity()));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = gravity;

        adContainer.addView(view, layoutParams);
        // 偏移量调整
        view.post(new Runnable() {
            @Override
            public void run() {
                int originX = (int) view.getX();
                int originY = (int) view.getY();
                int newX = originX + offsetPx[0];
                int newY = originY + offsetPx[1];
                ULLog.info(TAG, "originX=" + originX);
                ULLog.info(TAG, "originY=" + originY);
                ULLog.info(TAG, "newX=" + newX);
                ULLog.info(TAG, "newY=" + newY);

                view.setX(newX);
                view.setY(newY);
            }
        });

        // Rendering starts only after the view is attached, and its outcome arrives in
        // onRenderSuccess or onRenderFailed.
        adView.render();
    }

    /**
     * Unrecognised words fall back to CENTER, just like "center".
     */
    private int parseGravity(String align) {
        switch (align) {
            case "left":
                return Gravity.LEFT;
            case "right":
                return Gravity.RIGHT;
            case "top":
                return Gravity.TOP;
            case "bottom":
                return Gravity.BOTTOM;
            case "center":
                return Gravity.CENTER;
        }
        return Gravity.CENTER;
    }

    @Override
    protected void initAdv() {
        // Returns silently while there is no activity or the SDK is not ready; onSdkInit(true) and
        // reinitAdv call this again later.
        Activity act = NorroViaManager.getGameActivity();
        if (act == null) {
            return;
        }
        if (!sdkInitialized) {
            return;
        }
        if (initialized) {
            return;
        }
        // The flag is set before the ad object and container are created, so repeated calls from
        // reinitAdv and onSdkInit(true) build them only once.
        initialized = true;
        readPositionConfig(act);

        AdvLogger.getInstance().write(AdvLogger.getInstance().buildMessage(TAG, "initAdv", getAdvId()));
        nativeAd = new NativeTempletAd(act, getAdvId(), null, new INativeTempletAdListener() {
            @Override
            public void onAdSuccess(List<INativeTempletAdView> ads) {
                ULLog.info(TAG, "onAdSuccess");
                AdvLogger.getInstance().write(AdvLogger.getInstance().buildMessage(TAG, "initAdv", "onAdSuccess", getAdvId()));
                // An empty list is treated as a load failure and also fails the pending show,
                // because showAdv loads on demand.
                if (ads == null || ads.isEmpty()) {
                    errorMessage = "ad list is null";
                    ULAdvManager.recordLoadFailure(getAdvKey());
                    ULAdvManager.reportLoadFailed(getAdvKey(), errorMessage);
                    setShowing(false);
                    postEvent("eventShowOppoAdvCallBack", "广告未加载就绪");
                    callbackShowFailed(getShowData(), "adv not ready");
                    return;
                }

                // Only the first ad in the list is used; an earlier one still shown is destroyed.
                if (adView != null) {
                    adView.destroy();
                }
                adView = ads.get(0);
                ULAdvManager.reportLoadSuccess(getAdvKey());

                View view = null;
                if (adView != null) {
                    view = adView.getAdView();
                }
                if (view != null) {
                    showAdView(adView, view);
                } else {
                    ULLog.error(TAG, "onAdSuccess:广告未加载就绪,直接跳过当前广告展示");
                    setShowing(false);
                    postEvent("eventShowOppoAdvCallBack", "广告未加载就绪");
                    callbackShowFailed(getShowData(), "adv not ready");
                }
            }

            @Override
            public void onAdClick(INativeTempletAdView adView) {
                ULLog.info(TAG, "onAdClick");
                AdvLogger.getInstance().write(AdvLogger.getInstance().buildMessage(TAG, "initAdv", "onAdClick", getAdvId()));
                if (!clicked) {
                    clicked = true;
                    ULAdvManager.reportClick(getAdvKey(), "点击成功", null, getShowData());
                }
            }

            @Override
            public void onAdShow(INativeTempletAdView adView) {
                ULLog.info(TAG, "onAdShow");
                AdvLogger.getInstance().write(AdvLogger.getInstance().buildMessage(TAG, "initAdv", "onAdShow", getAdvId()));

                // Only a centered ad gets the semi-transparent clickable backdrop, which also
                // takes touches meant for the game underneath. bringToFront keeps the overlay
                // above content views added after it.
                if (gravity == Gravity.CENTER) {
                    adContainer.setClickable(true);
                    adContainer.setBackgroundColor(0x66000000);
                }
                adContainer.bringToFront();

                ULAdvManager.reportShowSuccess(getAdvKey(), "展示广告成功", getShowData());
                // Every onAdShow reports both a show success and an impression.
                ULAdvManager.reportImpression(getAdvKey(), "展示广告成功", null, getShowData());
            }

            @Override
            public void onAdFailed(NativeAdError error) {
                String m = errorToString(error);
                ULLog.error(TAG, "onAdFailed:" + m);
                AdvLogger.getInstance().write(AdvLogger.getInstance().buildMessage(TAG, "initAdv", "onAdFailed", m, getAdvId()));

                errorMessage = m;
                ULAdvManager.recordLoadFailure(getAdvKey());
                ULAdvManager.reportLoadFailed(getAdvKey(), m);
                setShowing(false);
                postEvent("eventShowOppoAdvCallBack", "广告未加载就绪");
                callbackShowFailed(getShowData(), "adv not ready");
            }

            @Override
            public void onAdClose(INativeTempletAdView adView) {
                ULLog.info(TAG, "onAdClose");
                AdvLogger.getInstance().write(AdvLogger.getInstance().buildMessage(TAG, "initAdv", "onAdClose", getAdvId()));
                // The backdrop is cleared here at once, and releaseAdView clears it again on the
                // main looper along with the views.
                adContainer.setClickable(false);
                adContainer.setBackgroundColor(0x00000000);
                releaseAdView();
                setShowing(false);

                ULAdvManager.reportClose(getAdvKey(), getShowData());
            }

            @Override
            public void onRenderSuccess(INativeTempletAdView adView) {
                ULLog.info(TAG, "onRenderSuccess");
                AdvLogger.getInstance().write(AdvLogger.getInstance().buildMessage(TAG, "initAdv", "onRenderSuccess", getAdvId()));
            }

            @Override
            public void onRenderFailed(NativeAdError error, INativeTempletAdView adView) {
                ULLog.error(TAG, "onRenderFailed" + error);
                AdvLogger.getInstance().write(AdvLogger.getInstance().buildMessage(TAG, "initAdv", "onRenderFailed", getAdvId()));
                // A render failure ends the show and reports it with the same event name the load
                // failures use.
                setShowing(false);
                postEvent("eventShowOppoAdvCallBack", "onRenderFailed");
                callbackShowFailed(getShowData(), "onRenderFailed");
            }
        });

        // Built after nativeAd; -1 is MATCH_PARENT, so the container covers the whole content area
        // and ad gravity is measured against the screen.
        adContainer = new FrameLayout(act);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        act.addContentView(adContainer, params);
        this.setLoadState(1);
    }

    @Override
    protected void hideAdv() {

    }

    @Override
    protected void loadAdv() {
        // Called from showAdv on each show, so every display loads a fresh ad and shows it as soon
        // as onAdSuccess fires.
        nativeAd.loadAd();
    }

    @Override
    public void showAdv(JsonObject data) {
        if (!initialized) {    //初始化未完成
            ULLog.error(TAG, "广告对象还未创建，初始化还未完成,无法展示广告");
            postEvent("eventShowOppoAdvCallBack", "广告对象还未创建，初始化还未完成,无法展示广告");
            callbackShowFailed(data, "adv not init");
            return;
        }
        // showAdv treats state 2 as loading and state 3 as failed, passing on the errorMessage
        // that the last failure callback stored.
        if (loadState == 2) {
            ULLog.error(TAG, "广告未加载就绪,直接跳过当前广告展示");
            postEvent("eventShowOppoAdvCallBack", "adv is loading");
            callbackShowFailed(data, "adv is loading");
            return;
        }
        if (loadState == 3) {
            ULLog.error(TAG, "广告未加载就绪,直接跳过当前广告展示");
            postEvent("eventShowOppoAdvCallBack", errorMessage);
            callbackShowFailed(data, errorMessage);
            return;
        }
        AdvLogger.getInstance().write(AdvLogger.getInstance().buildMessage(TAG, "showAdv", getAdvId()));
        ULAdvManager.reportShowRequest(getAdvKey());
        setShowing(true);
        setShowData(data);
        // The show data and the click flag are set before the load, so the listener callbacks
        // report against this show.
        clicked = false;
        loadAdv();
    }

    @Override
    public void onInitModule() {

    }

    @Override
    protected void reinitAdv() {
        initAdv();
    }

    @Override
    public JsonObject getModuleInfo(JsonObject data) {
        return null;
    }

    @Override
    public String getValue(String data) {
        return null;
    }

    @Override
    public String onJsonRpcCall(String data) {
        return null;
    }

    @Override
    public void onSdkInit(boolean b) {
        // A false value only records the state; the objects already built are kept.
        this.sdkInitialized = b;
        if (b) {
            initAdv();
        }
    }

    @Override
    public void onDestroy() {
        // Posted to the main looper; the view and the ad object are destroyed before the container
        // is emptied and dropped.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adView != null) {
                    adView.destroy();
                    adView = null;
                }

                if (null != nativeAd) {
                    nativeAd.destroyAd();
                    nativeAd = null;
                }
                adContainer.removeAllViews();
                adContainer = null;
            }
        });
    }

    @Override
    public void closeAdv(JsonValue data) {
        AdvLogger.getInstance().write(AdvLogger.getInstance().buildMessage(TAG, "closeAdv", getAdvId()));
        // Closing by request reports a close and answers the caller with code 1, whether or not an
        // ad was on screen.
        releaseAdView();
        setShowing(false);
        ULAdvManager.reportClose(getAdvKey(), getShowData());
        ULAdvManager.sendResponse(data, 1, "关闭广告");
    }

    @Override
    public String getModuleName() {
        return ULAdvOppo.class.getSimpleName();
    }
}
