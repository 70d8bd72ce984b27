/*
 * Provides a text-banner native ad for the OPPO mobile-ad SDK. loadAdv runs once the game activity
 * exists and the SDK is initialised, and it creates the NativeAdManager and registers a creator
 * that builds ULAdvOppoNativeLoader instances. showAdv stores the caller's tag per advId, then
 * asks that manager for an ad. On success it builds a small data object, dispatches it for
 * rendering, and reports show, impression and close straight away. handleClick and handleClose
 * later look up the loaded ad by advId in the same manager, so showAdv, handleClick and
 * handleClose all depend on loadAdv having created adManager first.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.adv.AdvLogger;
import cn.norrovia.base.adv.NativeAdInfo;
import cn.norrovia.base.adv.NativeAdLoadListener;
import cn.norrovia.base.adv.NativeAdLoader;
import cn.norrovia.base.adv.NativeAdLoaderCreator;
import cn.norrovia.base.adv.NativeAdManager;
import cn.norrovia.base.adv.ULAdvManager;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.heytap.msp.mobad.api.params.INativeAdvanceData;

import foundation.app.bus.EventDispatcher;

import java.util.HashMap;

public class ULAdvOppoNativeTextBanner extends ULAdvOppoNativeBase {
    private static final String TAG = ULAdvOppoNativeTextBanner.class.getSimpleName();
    private NativeAdManager adManager;
    // 广告tagMap，advId作为Key，tag作为value
    private HashMap<String, String> tagMap;

    public ULAdvOppoNativeTextBanner(String groupName) {
        super(groupName, ULAdvManager.AdvType.textBanner.name(), String.format("%s%s%s", ULAdvOppoNativeTextBanner.class.getSimpleName(), "_", groupName));
        if (tagMap == null) {
            tagMap = new HashMap<>();
        }
    }

    @Override
    protected void loadAdv() {
        if (NorroViaManager.getGameActivity() == null) {
            return;
        }
        // sdk初始化成功后再初始化广告
        if (!sdkInitialized) {
            return;
        }
        // These guards run in this order: activity, SDK init, then once-only. initialized flips only
        // after both earlier checks pass, so a call made too early can be retried.
        if (initialized) {
            return;
        }
        // The flag is set before any setup, so any later call returns at the check above even if
        // the rest of this method has not finished.
        initialized = true;
        AdvLogger.getInstance().write(AdvLogger.getInstance().buildMessage(TAG, "initAdv", getAdvType(), getAdvId()));
        setLoadState(1);
        setAvailable(true);
        adManager = new NativeAdManager();
        adManager.setExpireTime(0L);
        // 尚未注册广告创建器时才注册
        if (adManager.getCreator(getAdvKey()) == null) {
            adManager.registerCreator(getAdvKey(), new NativeAdLoaderCreator() {
                @Override
                public NativeAdLoader create(Activity activity, String advId, String tag, NativeAdLoadListener callback) {
                    // The tag argument is not passed on; the loader gets the base class's
                    // advConfig and the manager's callback.
                    return new ULAdvOppoNativeLoader(activity, advId, advConfig, callback);
                }
            });
        }
    }

    @Override
    public void showAdv(JsonObject adArgs) {
        // Three separate failure channels are notified, because adManager may still be null when
        // initialized is false.
        if (!initialized) {
            ULLog.error(TAG, "初始化还未完成,无法展示广告");
            postEvent("eventShowOppoAdvCallBack", "初始化还未完成,无法展示广告");
            callbackShowFailed(adArgs, "初始化还未完成,无法展示广告");
            return;
        }
        // 保存Tag
        String advId = ULTool.getString(adArgs, "advId", "");
        String tag = ULTool.getString(adArgs, "tag", "");
        // An args object without advId stores its tag under the empty key, which handleClick never
        // looks up because it requires a non-empty advId.
        tagMap.put(advId, tag);
        setShowData(adArgs);
        AdvLogger.getInstance().write(AdvLogger.getInstance().buildMessage(TAG, "showAdv", getAdvType(), getAdvId()));
        final Activity activity = NorroViaManager.getGameActivity();
        adManager.requestAdv(activity, getAdvKey(), getAdvId(), adArgs, new NativeAdManager.LoadCallback() {
            @Override
            public void onLoadFailed(JsonObject secondArgs, String key, String arg, String errMsg) {
                ULLog.error(TAG, "onLoadFailed: arg = " + arg + "; errMsg = " + errMsg);
                AdvLogger.getInstance().write(AdvLogger.getInstance().buildMessage(TAG, "showAdv", "onLoadFailed", getAdvType(), arg, errMsg));
                // 回调加载广告失败
                ULAdvManager.notifyShowFailed(getAdvKey(), errMsg, secondArgs);
            }

            @Override
            public void onLoadSuccess(JsonObject adArgs, String key, String arg, NativeAdInfo baseInfo) {
                ULLog.info(TAG, "onLoadSuccess:" + arg);
                AdvLogger.getInstance().write(AdvLogger.getInstance().buildMessage(TAG, "showAdv", "onLoadSuccess", getAdvType(), arg));
                setShowing(true);
                setRendering(true);
                // The cast relies on ULAdvOppoNativeLoader having stored an INativeAdvanceData as
                // the ad data.
                final INativeAdvanceData nativeAdvanceData = (INativeAdvanceData) baseInfo.getAdData();
                JsonObject advData = new JsonObject();
                advData.set("title", getAdTitle(nativeAdvanceData));
                advData.set("desc", getAdDesc(nativeAdvanceData));
                advData.set("url", getAdUrl(nativeAdvanceData));
                advData.set("targetTitle", getAdTargetTitle(nativeAdvanceData));
                advData.set("adSource", "");
                setAdvData(advData);
                // 通知渲染原生广告
                boolean isRender = EventDispatcher.getInstance().dispatchEvent("eventNativeAdRender", new Object[]{activity, ULTool.getString(adArgs, "advId", ""), getAdvType(), advData, baseInfo});
                ULAdvManager.reportShowSuccess(getAdvKey(), "展示广告成功", adArgs);
                ULAdvManager.reportImpression(getAdvKey(), "展示广告成功", advData, getShowData());
                // The manager records both the show and the close at once, while the rendering
                // flag stays true until handleClose clears it.
                setShowing(false);
                ULAdvManager.reportClose(getAdvKey(), adArgs);
                // 添加展示校验
                if (ULTool.getBoolean(adArgs, "isModuleCheck", false)) {
                    // 模块展示校验
                    postEvent("eventShowOppoAdvCallBack", advData.toString());
                } else if (!isRender) {
                    // 未被渲染时返回原生广告数据
                    ULAdvManager.sendNativeAdvData(adArgs, getAdvType(), 1, "加载原生广告数据成功", advData);
                }
            }
        });
    }

    @Override
    protected void handleClick(JsonValue value) {
        JsonObject jsonObject = value.asObject();
        String advId = ULTool.getString(jsonObject, "advId", "");
        String tag = ULTool.getString(jsonObject, "tag", "");
        boolean clickCallBack = ULTool.getBoolean(jsonObject, "clickCallBack", false);
        // 当Tag为空或者获取不到时则检测Tag Map
        if ("".equals(tag) && ULTool.isNotEmpty(advId)) {
            String cacheTag = tagMap.get(advId);
            jsonObject.add("tag", cacheTag != null ? cacheTag : "");
        }
        NativeAdInfo baseAdInfo = adManager.getAdInfo(advId);
        if (baseAdInfo != null) {
            // When clickCallBack is true the click has already reached the SDK, so only the report
            // below runs.
            if (!clickCallBack) {
                baseAdInfo.performClick();
            }
            INativeAdvanceData iNativeData = (INativeAdvanceData) baseAdInfo.getAdData();
            ULAdvManager.reportClick(getAdvKey(), "点击", new JsonObject().set("title", getAdTitle(iNativeData)), jsonObject);
            // 回收广告
            adManager.recycleAdInfo(baseAdInfo);
            // 清除保存的数据
            adManager.removeAdInfo(advId);
        }
    }

    @Override
    protected void handleClose(JsonValue value) {
        setRendering(false);
        setShowing(false);
        String advId = ULTool.getString(value.asObject(), "advId", "");
        NativeAdInfo baseInfo = adManager.getAdInfo(advId);
        JsonObject advData = new JsonObject();
        // No ad info remains here after a click or for an unknown advId, so the close report
        // carries an empty title.
        if (baseInfo == null) {
            advData.set("title", "");
        } else {
            final INativeAdvanceData nativeData = (INativeAdvanceData) baseInfo.getAdData();
            advData.set("title", getAdTitle(nativeData));
            if (getAdvType().equals(ULAdvManager.AdvType.interVideo.name())) {
                adManager.recycleAdInfo(baseInfo);
                adManager.removeAdInfo(advId);
            }
        }
        // Renderers are told to take the banner down before the manager records the close.
        EventDispatcher.getInstance().dispatchEvent("eventNativeAdRenderClose", getAdvType());
        ULAdvManager.reportClose(getAdvKey(), getShowData());
    }

}
