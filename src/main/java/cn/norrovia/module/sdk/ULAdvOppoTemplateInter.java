/*
 * Shows a native template ad as an interstitial inside a full-screen FrameLayout laid over the
 * current activity. Once the SDK reports itself enabled, initAdv (reached from onSdkInit or
 * reinitAdv) reads the placement config, creates the ad object with its listener and adds the
 * overlay container. Each showAdv call then starts a fresh load, and the listener renders the
 * first returned ad view, sized and placed by the config. Load, show, click and close results go
 * to ULAdvManager. The container, the current adView and the placement fields are shared by the
 * callbacks, closeAdv and onDestroy.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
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

public class ULAdvOppoTemplateInter extends ULAdvObjectBase {
    /**
     * Reset by showAdv, so each show reports at most one click however often the ad is tapped.
     */
    private boolean clicked = false;
    private final static String TAG = ULAdvOppoTemplateInter.class.getSimpleName();

    /**
     * The template view now in the container; it is replaced on each successful load and nulled
     * when destroyed.
     */
    private INativeTempletAdView adView;
    private NativeTempletAd nativeAd;
    /**
     * Full-screen overlay created once in initAdv; every ad view is added to it, and it also gives
     * the dimmed backdrop for centered ads.
     */
    private FrameLayout container;
    //offset 在x,y轴上的偏移 单位：像素 左，上偏负，右，下偏正
    private int[] offset = new int[]{0, 0};
    //gravity 对齐方向 当值为center,center的时候对布局进行覆盖全屏
    private int gravity = Gravity.CENTER;
    //width 宽度比例,如:0.6表示当前宽度占总的0.6
    private double widthRatio = 0.6;

    public ULAdvOppoTemplateInter(String adUnitId) {
        // Key is the simple class name, an underscore and the unit id; for example, unit "123"
        // gives "ULAdvOppoTemplateInter_123".
        super(adUnitId, ULAdvManager.AdvType.inter.name(), String.format("%s%s%s", ULAdvOppoTemplateInter.class.getSimpleName(), "_", adUnitId));
        setModuleName("ULOppoAdv");
    }

    /**
     * Posted to the main looper so the view changes run on the UI thread whichever thread calls
     * this. The overlay goes back to transparent and non-clickable, so it stops dimming the screen
     * and stops taking touches.
     */
    private void destroyAdView() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                container.removeAllViews();
                container.setClickable(false);
                container.setBackgroundColor(Color.TRANSPARENT);
                if (adView != null) {
                    adView.destroy();
                    adView = null;
                }
            }
        });
    }

    private static String describeError(NativeAdError nativeAdError) {
        // The SDK may pass a null error, so a fixed text is used instead.
        return nativeAdError != null ? nativeAdError.toString() : "未知错误";
    }

    private void initPosition(Activity a) {
        // An entry keyed by this ad id wins; otherwise the "*" entry applies to every unit.
        JsonObject o_sdk_adv_oppo_template_ad_position = ULTool.getConfigObject("o_sdk_adv_oppo_template_ad_position", null);
        JsonObject data = ULTool.getJsonObject(o_sdk_adv_oppo_template_ad_position, getAdvId(), null);
        if (data == null) {
            data = ULTool.getJsonObject(o_sdk_adv_oppo_template_ad_position, "*", null);
        }
        if (data == null) {
            ULLog.warn(TAG, "initPosition:oppo原生模板位置配置读取失败：" + o_sdk_adv_oppo_template_ad_position);
            return;
        }
        JsonArray position = ULTool.getJsonArray(data, "position", null);
        // With no entry or an empty position array, the width, gravity and offset stay at their
        // defaults: 0.6, CENTER and no shift.
        if (position == null || position.size() == 0) return;
        double width = JsonUtil.getDouble(data, "width", 0.6d);
        widthRatio = width;
        ULLog.debug("widthRatio:" + widthRatio);
        // A single word sets the whole gravity, for example ["bottom"] gives BOTTOM; words that
        // are not recognised give CENTER.
        if (position.size() == 1) {
            String align = ULTool.asString(position.get(0), "center");
            gravity = toGravity(align);
        }
        // Two words are OR'd into one gravity, for example ["left","top"] gives LEFT|TOP.
        if (position.size() == 2) {
            JsonValue h = position.get(0);
            JsonValue v = position.get(1);
            String hv = ULTool.asString(h, "center");
            String vv = ULTool.asString(v, "center");
            int hc = toGravity(hv);
            int vc = toGravity(vv);
            int gg = hc | vc;
            // A pair naming opposite sides, such as ["left","right"], cannot be honoured, so it
            // falls back to CENTER.
            if (gg == (Gravity.LEFT | Gravity.RIGHT) || gg == (Gravity.TOP | Gravity.BOTTOM)) {
                gg = Gravity.CENTER;
            }
            gravity = gg;
        }
        // Offsets are fractions of the screen size turned into pixels. For example, [0.1,-0.05] on
        // a 1080x1920 screen gives {108,-96}. With fewer than two entries the earlier offset
        // stays.
        JsonArray offsets = ULTool.getJsonArray(data, "offset", null);
        if (offsets == null || offsets.size() < 2) return;
        double oX = ULTool.asDouble(offsets.get(0), 0d);
        double oY = ULTool.asDouble(offsets.get(1), 0d);
        offset[0] = (int) (oX * ULTool.getScreenWidth(a));
        offset[1] = (int) (oY * ULTool.getScreenHeight(a));
    }

    private void renderAdView(INativeTempletAdView adView, View contentView) {
        // Clears any earlier ad so that only one view sits in the container.
        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }
        // For example, a ratio of 0.6 on a 1080-px-wide screen gives a 648-px-wide view; the
        // height wraps the content.
        int swidth = (int) (widthRatio * ULTool.getScreenWidth(NorroVia.getCurrentActivity()));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(swidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = gravity;
        container.addView(contentView, lp);
        // The offset is applied in a posted task because getX/getY only hold the gravity-based
        // position after layout. Shifting before layout would add the offset to zero.
        contentView.post(new Runnable() {
            @Override
            public void run() {
                int originX = (int) contentView.getX();
                int originY = (int) contentView.getY();
                int newX = originX + offset[0];
                int newY = originY + offset[1];
                ULLog.info(TAG, "originX=" + originX);
                ULLog.info(TAG, "originY=" + originY);
                ULLog.info(TAG, "newX=" + newX);
                ULLog.info(TAG, "newY=" + newY);
                contentView.setX(newX);
                contentView.setY(newY);
            }
        });
        // Rendering starts only after the view is attached; its result comes back through
        // onRenderSuccess or onRenderFailed.
        adView.render();
    }

    /**
     * Turns a config word into a gravity. Any word other than the five known ones gives CENTER, so
     * a typo centres the ad instead of failing.
     */
    private int toGravity(String c) {
        int r;
        switch (c) {
            case "left":
                r = Gravity.LEFT;
                break;
            case "right":
                r = Gravity.RIGHT;
                break;
            case "top":
                r = Gravity.TOP;
                break;
            case "bottom":
                r = Gravity.BOTTOM;
                break;
            case "center":
                r = Gravity.CENTER;
                break;
            default:
                r = -1;
                break;
        }
        switch (r) {
            case Gravity.LEFT:
            case Gravity.TOP:
            case Gravity.RIGHT:
            case Gravity.BOTTOM:
                return r;
            default:
                return Gravity.CENTER;
        }
    }

    @Override
    protected void initAdv() {
        Activity a = NorroViaManager.getActivity();
        // Nothing is built until an activity exists and onSdkInit has reported the SDK as enabled.
        if (a == null) return;
        if (!sdkInitialized) return;
        // The flag is set before any SDK work, so repeated calls from reinitAdv and onSdkInit
        // create only one ad object and one container.
        if (initialized) return;
        initialized = true;
        // The placement is read once here; changes to the config after this take effect only in a
        // new instance.
        initPosition(a);
        AdvLogger.getInstance().write(AdvLogger.getInstance().buildMessage(TAG, "initAdv", getAdvId()));
        nativeAd = new NativeTempletAd(a, getAdvId(), null, new INativeTempletAdListener() {
            //模板广告点击事件回调
            @Override
            public void onAdClick(INativeTempletAdView ad) {
                ULLog.info(TAG, "onAdClick");
                AdvLogger.getInstance().write(AdvLogger.getInstance().buildMessage(TAG, "initAdv", "onAdClick", getAdvId()));
                // Only the first tap after each showAdv is reported.
                if (!clicked) {
                    clicked = true;
                    ULAdvManager.reportClick(getAdvKey(), "点击成功", null, getShowData());
                }
            }

            //模板广告关闭事件回调
            @Override
            public void onAdClose(INativeTempletAdView nativeTempletAdView) {
                ULLog.info(TAG, "onAdClose");
                AdvLogger.getInstance().write(AdvLogger.getInstance().buildMessage(TAG, "initAdv", "onAdClose", getAdvId()));
                // Restores the overlay at once and then lets destroyAdView clear the views on the
                // main thread before the close is reported.
                container.setClickable(false);
                container.setBackgroundColor(Color.TRANSPARENT);
                destroyAdView();
                setShowing(false);
                ULAdvManager.reportClose(getAdvKey(), getShowData());
            }

            //广告填充成功的回调
            @Override
            public void onAdSuccess(List<INativeTempletAdView> list) {
                ULLog.info(TAG, "onAdSuccess");
                AdvLogger.getInstance().write(AdvLogger.getInstance().buildMessage(TAG, "initAdv", "onAdSuccess", getAdvId()));
                // An empty result counts as a load failure and also ends the current show through
                // the shared failure path below.
                if (list == null || list.isEmpty()) {
                    errorMessage = "ad list is null";
                    ULAdvManager.recordLoadFailure(getAdvKey());
                    ULAdvManager.reportLoadFailed(getAdvKey(), errorMessage);
                } else {
                    // Only the first ad in the list is used; an earlier one still shown is destroyed.
                    if (adView != null) {
                        adView.destroy();
                    }
                    adView = list.get(0);
                    ULAdvManager.reportLoadSuccess(getAdvKey());
                    View adViewContent = null;
                    if (adView != null) {
                        adViewContent = adView.getAdView();
                    }
                    if (adViewContent != null) {
                        renderAdView(adView, adViewContent);
                        // Returning skips the show-failed reporting; the show finishes later in
                        // onAdShow.
                        return;
                    } else {
                        ULLog.error(TAG, "onAdSuccess:广告未加载就绪,直接跳过当前广告展示");
                    }
                }
                // Reached when the list was empty or the ad gave no view to display.
                setShowing(false);
                postEvent("eventShowOppoAdvCallBack", "广告未加载就绪");
                callbackShowFailed(getShowData(), "adv not ready");
            }

            //广告获取失败的回调
            @Override
            public void onAdFailed(NativeAdError nativeAdError) {
                String msg = describeError(nativeAdError);
                ULLog.error(TAG, "onAdFailed:" + msg);
                AdvLogger.getInstance().write(AdvLogger.getInstance().buildMessage(TAG, "initAdv", "onAdFailed", msg, getAdvId()));
                errorMessage = msg;
                ULAdvManager.recordLoadFailure(getAdvKey());
                ULAdvManager.reportLoadFailed(getAdvKey(), msg);
                // A failed load ends the pending show, because each show loads its own ad.
                setShowing(false);
                postEvent("eventShowOppoAdvCallBack", "广告未加载就绪");
                callbackShowFailed(getShowData(), "adv not ready");
            }

            //广告发生渲染错误的回调
            @Override
            public void onRenderFailed(NativeAdError error, INativeTempletAdView nativeTempletAdView) {
                ULLog.error(TAG, "onRenderFailed" + error);
                AdvLogger.getInstance().write(AdvLogger.getInstance().buildMessage(TAG, "initAdv", "onRenderFailed", getAdvId()));
                // A render error ends the show but leaves the view in the container.
                setShowing(false);
                postEvent("eventShowOppoAdvCallBack", "onRenderFailed");
                callbackShowFailed(getShowData(), "onRenderFailed");
            }

            //广告渲染成功的回调
            @Override
            public void onRenderSuccess(INativeTempletAdView nativeTempletAdView) {
                ULLog.info(TAG, "onRenderSuccess");
                AdvLogger.getInstance().write(AdvLogger.getInstance().buildMessage(TAG, "initAdv", "onRenderSuccess", getAdvId()));
            }

            //模板广告曝光的回调
            @Override
            public void onAdShow(INativeTempletAdView nativeTempletAdView) {
                ULLog.info(TAG, "onAdShow");
                AdvLogger.getInstance().write(AdvLogger.getInstance().buildMessage(TAG, "initAdv", "onAdShow", getAdvId()));
                // Only a centered ad gets a semi-transparent black backdrop and a clickable
                // overlay that blocks touches behind it; ads placed at an edge leave the rest of
                // the screen usable.
                if (gravity == Gravity.CENTER) {
                    container.setClickable(true);
                    container.setBackgroundColor(0x66000000);
                }
                // Keeps the overlay above any content views the activity added after initAdv.
                container.bringToFront();
                ULAdvManager.reportShowSuccess(getAdvKey(), "展示广告成功", getShowData());
                ULAdvManager.reportImpression(getAdvKey(), "展示广告成功", null, getShowData());
            }
        });
        // The container covers the whole content area through MATCH_PARENT and is created after
        // the ad object, before any load can call back into it.
        container = new FrameLayout(a);
        FrameLayout.LayoutParams lf = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        a.addContentView(container, lf);
        // showAdv turns down only states 2 and 3, so after this the object accepts show requests.
        setLoadState(1);
    }

    @Override
    protected void hideAdv() {

    }


    @Override
    protected void loadAdv() {
        // Needs nativeAd from initAdv; showAdv's initialized check is what keeps it from being
        // called earlier.
        nativeAd.loadAd();
    }

    @Override
    public void onInitModule() {

    }

    /**
     * Each show loads a new ad instead of using a cached one. The show data and click flag are set
     * before the load so that every callback reports against this request.
     */
    @Override
    public void showAdv(JsonObject data) {
        if (!initialized) {
            ULLog.error(TAG, "广告对象还未创建，初始化还未完成,无法展示广告");
            postEvent("eventShowOppoAdvCallBack", "广告对象还未创建，初始化还未完成,无法展示广告");
            callbackShowFailed(data, "adv not init");
            return;
        }
        // 2: still loading
        if (loadState == 2) {
            ULLog.error(TAG, "广告未加载就绪,直接跳过当前广告展示");
            postEvent("eventShowOppoAdvCallBack", "adv is loading");
            callbackShowFailed(data, "adv is loading");
            return;
        }
        // 3: loading failed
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
        clicked = false;
        loadAdv();
    }

    @Override
    protected void reinitAdv() {
        // initAdv's own guards make this a no-op once the first setup has succeeded.
        initAdv();
    }

    @Override
    public JsonObject getModuleInfo(JsonObject data) {
        return null;
    }

    @Override
    public String getModuleName() {
        // Reports the simple name of ULAdvOppo, not the "ULOppoAdv" name set in the constructor.
        return ULAdvOppo.class.getSimpleName();
    }

    @Override
    public String getValue(String key) {
        return null;
    }

    @Override
    public String onJsonRpcCall(String requestJsonString) {
        return null;
    }

    @Override
    public void onSdkInit(final boolean enabled) {
        // The flag is stored before the check, so a disabled SDK also makes any later initAdv call
        // return early.
        sdkInitialized = enabled;
        if (!enabled) return;
        initAdv();
    }



    @Override
    public void onDestroy() {
        // Releases the view, then the ad object, on the main thread; the container is emptied and
        // dropped last.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adView != null) {
                    adView.destroy();
                    adView = null;
                }
                if (nativeAd != null) {
                    nativeAd.destroyAd();
                    nativeAd = null;
                }
                container.removeAllViews();
                container = null;
            }
        });
    }

    @Override
    public void closeAdv(JsonValue data) {
        AdvLogger.getInstance().write(AdvLogger.getInstance().buildMessage(TAG, "closeAdv", getAdvId()));
        // The close is reported and answered with code 1 whether or not an ad was on screen.
        destroyAdView();
        setShowing(false);
        ULAdvManager.reportClose(getAdvKey(), getShowData());
        ULAdvManager.sendResponse(data, 1, "关闭广告");
    }
}
