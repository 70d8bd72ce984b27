/*
 * Shows a native template banner from the heytap mobad SDK in a full-screen overlay on the game
 * activity, and reports its load, show, click and close events to ULAdvManager. initAdv sets
 * things up once, but only after a game activity exists and onSdkInit(true) has arrived: it reads
 * layout settings, creates the NativeTempletAd with its listener and adds the overlay. Each
 * showAdv call stores the show data and requests a fresh ad. onAdSuccess then places the first
 * returned view in the overlay with the configured width, gravity and offset, and renders it. The
 * listener callbacks, closeAdv and onDestroy share the adView and container fields; destroyAdView
 * and onDestroy post their teardown to the main looper.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.NorroVia;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.adv.AdvLogger;
import cn.norrovia.base.adv.ULAdvManager;
import cn.norrovia.base.adv.ULAdvObjectBase;
import cn.norrovia.utils.JsonUtil;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.heytap.msp.mobad.api.ad.NativeTempletAd;
import com.heytap.msp.mobad.api.listener.INativeTempletAdListener;
import com.heytap.msp.mobad.api.params.INativeTempletAdView;
import com.heytap.msp.mobad.api.params.NativeAdError;

import java.util.List;

public class ULAdvOppoTemplateBanner extends ULAdvObjectBase {

    /**
     * Created once in initAdv and reused for every load; onDestroy destroys and clears it.
     */
    private NativeTempletAd templateAd;
    /**
     * The ad currently placed in the container; replaced on each successful load and cleared by
     * destroyAdView or onDestroy.
     */
    private INativeTempletAdView adView;
    /**
     * Full-screen overlay added over the activity content in initAdv; showAdView empties it before
     * adding, so it holds one ad view at a time.
     */
    private FrameLayout container;

    /**
     * Limits click reporting to once per show; showAdv resets it.
     */
    private boolean clicked = false;

    /**
     * Fraction of screen width given to the ad view, e.g. 0.6 on a 1080-pixel-wide screen gives
     * 648 pixels.
     */
    private double widthRatio = 0.6;
    /**
     * Pixel shift applied to the laid-out ad view, x then y, computed from screen-fraction offsets
     * in loadPosition.
     */
    private int[] offset = {0, 0};
    /**
     * Placement of the ad inside the overlay; CENTER also turns on the dimmed backdrop in
     * onAdShow.
     */
    private int gravity = Gravity.CENTER;

    private static final String TAG = "ULAdvOppoTemplateBanner";


    public ULAdvOppoTemplateBanner(String posId) {
        // The third argument is the object key, e.g. posId "123" gives
        // "ULAdvOppoTemplateBanner_123".
        super(posId, ULAdvManager.AdvType.banner.name(), String.format("%s%s%s", ULAdvOppoTemplateBanner.class.getSimpleName(), "_", posId));
        setModuleName("ULOppoAdv");
    }


    /**
     * Posting to the main looper runs the view teardown on the UI thread whatever thread calls
     * this; the fields are read when the runnable runs, not when it is posted.
     */
    private void destroyAdView() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (container != null) {
                    container.removeAllViews();
                    container.setClickable(false);
                    container.setBackgroundColor(Color.TRANSPARENT);
                }
                if (adView != null) {
                    adView.destroy();
                    adView = null;
                }
            }
        });
    }


    private static String errorToString(NativeAdError error) {
        // Falls back to a fixed message so logs and failure reports always get non-null text.
        return (error != null ? error.toString() : "未知错误");

    }


    /**
     * 读取banner配置
     */
    private void loadPosition(Activity activity) {
        // Settings are looked up under this ad id first, then under the "*" entry as a default for
        // all ids; without either, every layout default stays.
        JsonObject configJson = ULTool.getConfigObject("o_sdk_adv_oppo_template_ad_position", null);
        JsonObject dataJson = ULTool.getJsonObject(configJson, getAdvId(), null);
        if (dataJson == null) {
            dataJson = ULTool.getJsonObject(configJson, "*", null);
        }
        if (dataJson == null) {
            ULLog.warn(TAG, "initPosition:oppo原生模板位置配置读取失败：" + configJson);
            return;
        }
        JsonArray positionArray = ULTool.getJsonArray(dataJson, "position", null);
        // Without a position array the method returns before reading width or offset, so those
        // keep their defaults too.
        if (positionArray == null || positionArray.size() == 0) {
            return;
        }
        widthRatio = JsonUtil.getDouble(dataJson, "width", 0.6);
        ULLog.debug("widthRatio:" + widthRatio);

        // One entry sets gravity directly; arrays longer than two leave gravity unchanged.
        if (positionArray.size() == 1) {
            gravity = gravityOf(ULTool.asString(positionArray.get(0), "center"));
        }
        if (positionArray.size() == 2) {
            JsonValue horizontal = positionArray.get(0);
            JsonValue vertical = positionArray.get(1);
            String align1 = ULTool.asString(horizontal, "center");
            String align2 = ULTool.asString(vertical, "center");
            // Android gravity flags combine by OR, e.g. "center","top" gives 17|48 = 49, top edge
            // and horizontally centred.
            int result = gravityOf(align1) | gravityOf(align2);
            // Opposite edges on one axis, "left"+"right" (3|5 = 7) or "top"+"bottom" (48|80 =
            // 112), fall back to 17, which is CENTER.
            if (result == 7 || result == 112) {
                result = 17;
            }
            gravity = result;
        }
        JsonArray offsetArray = ULTool.getJsonArray(dataJson, "offset", null);
        // Offsets need both an x and a y value; otherwise they stay at zero.
        if (offsetArray == null || offsetArray.size() < 2) {
            return;
        }
        double offsetX = ULTool.asDouble(offsetArray.get(0), 0d);
        double offsetY = ULTool.asDouble(offsetArray.get(1), 0D);
        // Offsets are screen fractions, e.g. 0.1 on a 1080-pixel-wide screen moves the view 108
        // pixels right; the cast truncates.
        offset[0] = (int) (offsetX * ULTool.getScreenWidth(activity));
        offset[1] = (int) (offsetY * ULTool.getScreenHeight(activity));
    }


    /**
     * Called from onAdSuccess with the loaded ad and its view; lays the view into the container
     * and then starts rendering.
     */
    private void showAdView(INativeTempletAdView adView, View view) {
        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }
        // Only the width comes from the ratio; the height wraps the content.
        int width = (int) (widthRatio * ULTool.getScreenWidth(NorroVia.getCurrentActivity()));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = gravity;
        container.addView(view, layoutParams);
        // The view's position is known only after layout, so the offset is added in a post to the
        // view's queue and shifts it from where gravity placed it.
        view.post(new Runnable() {
            @Override
            public void run() {
                int originX = (int) view.getX();
                int originY = (int) view.getY();
                int x = originX + offset[0];
                int y = originY + offset[1];
                ULLog.info(TAG, "originX=" + originX);
                ULLog.info(TAG, "originY=" + originY);
                ULLog.info(TAG, "newX=" + x);
                ULLog.info(TAG, "newY=" + y);
                view.setX(x);
                view.setY(y);
            }
        });
        // Rendering starts only after the view has been attached to the container.
        adView.render();
    }


    /**
     * Any word not listed maps to CENTER, the same as "center".
     */
    private int gravityOf(String align) {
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
        final Activity activity = NorroViaManager.getGameActivity();
        // Creation needs both a game activity and an initialized SDK. onSdkInit retries once
        // the SDK is ready.
        if (activity == null) return;

        if (!sdkInitialized) return;
        // This guard makes initAdv run only once. reinitAdv and every later onSdkInit(true) do
        // nothing after the first creation.
        if (initialized) return;

        initialized = true;
        // Position settings are read only here, so they are fixed for the life of this object.
        loadPosition(activity);

        AdvLogger.getInstance().write(AdvLogger.getInstance().buildMessage(TAG, "initAdv", this.getAdvId()));

        // The listener callbacks below drive all reporting; loads start only later, when showAdv
        // calls loadAdv.
        templateAd = new NativeTempletAd(activity, this.getAdvId(), null, new INativeTempletAdListener() {
            @Override
            public void onAdFailed(NativeAdError nativeAdError) {
                String errorStr = errorToString(nativeAdError);
                ULLog.error(TAG, "onAdFailed:" + errorStr);
                AdvLogger.getInstance().write(AdvLogger.getInstance().buildMessage(TAG, "initAdv", "onAdFailed", errorStr, ULAdvOppoTemplateBanner.this.getAdvId()));
                // Kept for showAdv, which passes errorMessage on when the load state is 3.
                ULAdvOppoTemplateBanner.this.errorMessage = errorStr;
                ULAdvManager.recordLoadFailure(ULAdvOppoTemplateBanner.this.getAdvKey());
                ULAdvManager.reportLoadFailed(ULAdvOppoTemplateBanner.this.getAdvKey(), errorStr);
                // Loads start only from showAdv, so a failed load also ends that show request with
                // a failure callback.
                ULAdvOppoTemplateBanner.this.setShowing(false);
                ULAdvOppoTemplateBanner.this.postEvent("eventShowOppoAdvCallBack", "广告未加载就绪");
                ULAdvOppoTemplateBanner.this.callbackShowFailed(ULAdvOppoTemplateBanner.this.getShowData(), "adv not ready");
            }

            @Override
            public void onAdSuccess(List<INativeTempletAdView> list) {
                ULLog.info(TAG, "onAdSuccess");
                AdvLogger.getInstance().write(AdvLogger.getInstance().buildMessage(TAG, "initAdv", "onAdSuccess", ULAdvOppoTemplateBanner.this.getAdvId()));
                // An empty result counts as a load failure and falls through to the show-failure
                // steps at the end.
                if (list == null || list.isEmpty()) {
                    ULAdvOppoTemplateBanner.this.errorMessage = "ad list is null";
                    ULAdvManager.recordLoadFailure(ULAdvOppoTemplateBanner.this.getAdvKey());
                    ULAdvManager.reportLoadFailed(ULAdvOppoTemplateBanner.this.getAdvKey(), ULAdvOppoTemplateBanner.this.errorMessage);
                } else {
                    // Only the first ad in the list is used; an earlier one still shown is destroyed.
                    if (adView != null) {
                        adView.destroy();
                    }
                    adView = list.get(0);
                    ULAdvManager.reportLoadSuccess(ULAdvOppoTemplateBanner.this.getAdvKey());
                    View view = null;
                    if (adView != null) {
                        view = adView.getAdView();
                    }
                    // On success the method returns here; a missing view falls through to the
                    // show-failure steps below.
                    if (view != null) {
                        showAdView(adView, view);
                        return;
                    } else {
                        ULLog.error(TAG, "onAdSuccess:广告未加载就绪,直接跳过当前广告展示");
                    }
                }
                ULAdvOppoTemplateBanner.this.setShowing(false);
                ULAdvOppoTemplateBanner.this.postEvent("eventShowOppoAdvCallBack", "广告未加载就绪");
                ULAdvOppoTemplateBanner.this.callbackShowFailed(ULAdvOppoTemplateBanner.this.getShowData(), "adv not ready");
            }

            @Override
            public void onAdClose(INativeTempletAdView nativeTempletAdView) {
                ULLog.info(TAG, "onAdClose");
                AdvLogger.getInstance().write(AdvLogger.getInstance().buildMessage(TAG, "initAdv", "onAdClose", ULAdvOppoTemplateBanner.this.getAdvId()));
                container.setClickable(false);
                container.setBackgroundColor(Color.TRANSPARENT);
                // The teardown is posted, so the ad view stays in the container until the main
                // thread runs it.
                destroyAdView();
                ULAdvOppoTemplateBanner.this.setShowing(false);
                ULAdvManager.reportClose(ULAdvOppoTemplateBanner.this.getAdvKey(), ULAdvOppoTemplateBanner.this.getShowData());
            }

            @Override
            public void onAdShow(INativeTempletAdView nativeTempletAdView) {
                ULLog.info(TAG, "onAdShow");
                AdvLogger.getInstance().write(AdvLogger.getInstance().buildMessage(TAG, "initAdv", "onAdShow", ULAdvOppoTemplateBanner.this.getAdvId()));
                // Only a centred ad gets the dim backdrop, which is black with 0x66 alpha; a
                // clickable container takes the touches, so the game behind it cannot be tapped
                // while the ad shows.
                if (gravity == Gravity.CENTER) {
                    container.setClickable(true);
                    container.setBackgroundColor(0x66000000);
                }
                // Raises the overlay above any content views added after it.
                container.bringToFront();
                ULAdvManager.reportShowSuccess(ULAdvOppoTemplateBanner.this.getAdvKey(), "展示广告成功", ULAdvOppoTemplateBanner.this.getShowData());
                ULAdvManager.reportImpression(ULAdvOppoTemplateBanner.this.getAdvKey(), "展示广告成功", null, ULAdvOppoTemplateBanner.this.getShowData());
            }

            @Override
            public void onAdClick(INativeTempletAdView nativeTempletAdView) {
                ULLog.info(TAG, "onAdClick");
                AdvLogger.getInstance().write(AdvLogger.getInstance().buildMessage(TAG, "initAdv", "onAdClick", ULAdvOppoTemplateBanner.this.getAdvId()));
                // Repeated clicks during one show are reported once.
                if (!clicked) {
                    clicked = true;
                    ULAdvManager.reportClick(ULAdvOppoTemplateBanner.this.getAdvKey(), "点击成功", null, ULAdvOppoTemplateBanner.this.getShowData());
                }
            }

            @Override
            public void onRenderSuccess(INativeTempletAdView nativeTempletAdView) {
                ULLog.info(TAG, "onRenderSuccess");
                AdvLogger.getInstance().write(AdvLogger.getInstance().buildMessage(TAG, "initAdv", "onRenderSuccess", ULAdvOppoTemplateBanner.this.getAdvId()));
            }

            @Override
            public void onRenderFailed(NativeAdError nativeAdError, INativeTempletAdView nativeTempletAdView) {
                ULLog.error(TAG, "onRenderFailed" + nativeAdError);
                AdvLogger.getInstance().write(AdvLogger.getInstance().buildMessage(TAG, "initAdv", "onRenderFailed", ULAdvOppoTemplateBanner.this.getAdvId()));
                // A render failure ends the show request the same way a failed load does, but it
                // records no load failure.
                ULAdvOppoTemplateBanner.this.setShowing(false);
                ULAdvOppoTemplateBanner.this.postEvent("eventShowOppoAdvCallBack", "onRenderFailed");
                ULAdvOppoTemplateBanner.this.callbackShowFailed(ULAdvOppoTemplateBanner.this.getShowData(), "onRenderFailed");
            }
        });

        // The overlay fills the activity and is added on top of the existing content view.
        container = new FrameLayout(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        activity.addContentView(container, lp);

        // Load state 1 is set only after both the ad object and the overlay exist; showAdv rejects
        // states 2 and 3.
        setLoadState(1);
    }

    @Override
    protected void reinitAdv() {
        initAdv();
    }

    @Override
    protected void loadAdv() {
        // Each call requests a new ad; the result arrives in onAdSuccess or onAdFailed of the
        // listener built in initAdv.
        templateAd.loadAd();
    }

    @Override
    public void onInitModule() {
    }

    @Override
    public void hideAdv() {
    }

    @Override
    public String getValue(String posId) {
        return null;
    }

    @Override
    public JsonObject getModuleInfo(JsonObject object) {
        return null;
    }

    @Override
    public String onJsonRpcCall(String str) {
        return null;
    }

    @Override
    public void showAdv(JsonObject posJson) {
        // A show that arrives before initAdv has finished fails at once with a callback to the
        // caller.
        if (!initialized) {
            ULLog.error(TAG, "广告对象还未创建，初始化还未完成,无法展示广告");
            postEvent("eventShowOppoAdvCallBack", "广告对象还未创建，初始化还未完成,无法展示广告");
            callbackShowFailed(posJson, "adv not init");
            return;
        }
        if (loadState == 2) {
            ULLog.error(TAG, "广告未加载就绪,直接跳过当前广告展示");
            postEvent("eventShowOppoAdvCallBack", "adv is loading");
            callbackShowFailed(posJson, "adv is loading");
            return;
        }

        if (loadState == 3) {
            ULLog.error(TAG, "广告未加载就绪,直接跳过当前广告展示");
            postEvent("eventShowOppoAdvCallBack", errorMessage);
            callbackShowFailed(posJson, errorMessage);
            return;
        }

        AdvLogger.getInstance().write(AdvLogger.getInstance().buildMessage(TAG, "showAdv", this.getAdvId()));

        ULAdvManager.reportShowRequest(this.getAdvKey());

        // Show data is stored before the load starts because every listener callback reads it
        // through getShowData to report on this request.
        setShowing(true);
        setShowData(posJson);
        clicked = false;
        loadAdv();
    }

    @Override
    public void onSdkInit(boolean isSdkInit) {
        // The flag is stored before initAdv is called because initAdv checks it; a false value
        // only blocks later init attempts.
        sdkInitialized = isSdkInit;
        if (isSdkInit) initAdv();
    }


    @Override
    public void closeAdv(JsonValue object) {
        AdvLogger.getInstance().write(AdvLogger.getInstance().buildMessage(TAG, "closeAdv", this.getAdvId()));
        // Unlike onAdClose, this also answers the caller through sendResponse with code 1.
        destroyAdView();
        setShowing(false);
        ULAdvManager.reportClose(this.getAdvKey(), this.getShowData());
        ULAdvManager.sendResponse(object, 1, "关闭广告");
    }

    @Override
    public void onDestroy() {
        // Releases the ad view, then the SDK object, then the overlay's children, and clears each
        // field so later teardown steps skip them.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adView != null) {
                    adView.destroy();
                    adView = null;
                }
                if (templateAd != null) {
                    templateAd.destroyAd();
                    templateAd = null;
                }
                if (container != null) {
                    container.removeAllViews();
                    container = null;
                }

            }
        });
    }

    @Override
    public String getModuleName() {
        // The reported name is the simple name of the ULAdvOppo class, not of this class.
        return ULAdvOppo.class.getSimpleName();
    }
}
