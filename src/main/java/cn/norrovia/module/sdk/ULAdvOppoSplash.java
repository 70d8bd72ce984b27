/*
 * Shows OPPO splash ads on ULSplashActivity's static splash activity. showAdv checks that this
 * activity exists and that onSdkInit has reported success. It then swaps in a background layout
 * and builds SplashAdParams from the fetch timeout, the app name and a fixed description. Finally
 * it constructs a SplashAd or LandSplashAd, depending on orientation. Nothing is called on the ad
 * after construction, so the listener drives everything else: it reports show, failure, close and
 * the first click to ULAdvManager, and it lets ULSplashActivity move on to the game. onDestroy
 * releases the ad objects synchronously, while the failure path releases them on the main thread.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.adv.AdvLogger;
import cn.norrovia.base.adv.ULAdvManager;
import cn.norrovia.base.adv.ULAdvObjectBase;
import cn.norrovia.base.module.ULModuleListener;
import cn.norrovia.launch.ULSplashActivity;
import cn.norrovia.utils.ULResUtil;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.heytap.msp.mobad.api.ad.LandSplashAd;
import com.heytap.msp.mobad.api.ad.SplashAd;
import com.heytap.msp.mobad.api.listener.ISplashAdListener;
import com.heytap.msp.mobad.api.params.SplashAdParams;

public class ULAdvOppoSplash extends ULAdvObjectBase implements ULModuleListener {
    private static final String TAG = ULAdvOppoSplash.class.getSimpleName();
    private SplashAd splashAd;
    private LandSplashAd landSplashAd;
    private static final String description = "附近小伙伴都在玩";
    /**
     * Passed straight to setFetchTimeout on the params builder.
     */
    private static final long fetchTimeout = 3000;
    /**
     * Reset on every showAdv call so that only the first click of each show is reported.
     */
    private boolean clicked = false;

    public ULAdvOppoSplash(String groupName) {
        super(groupName, ULAdvManager.AdvType.splash.name(), String.format("%s%s%s", ULAdvOppoSplash.class.getSimpleName(), "_", groupName));
        setModuleName("ULOppoAdv");
    }

    @Override
    public void showAdv(JsonObject adData) {
        Activity activity = ULSplashActivity.splashActivity;
        // Unlike the SDK check below, a missing activity returns without notifying failure, so
        // callers get no show-failed event.
        if (activity == null) {
            ULLog.error(TAG, "开屏activity载体已被释放，无法展示开屏广告");
            return;
        }
        if (!sdkInitialized) {
            ULLog.error(TAG, "sdk未初始化，或初始化失败");
            ULAdvManager.notifyShowFailed(getAdvKey(), "sdk未初始化，或初始化失败", adData);
            return;
        }
        setShowData(adData);
        setShowing(true);
        ULAdvManager.reportShowRequest(getAdvKey());
        // The background layout is set before the ad object is created, so the activity's previous
        // view is replaced even if the ad later fails.
        activity.setContentView(ULResUtil.getLayoutId(activity, "ul_oppo_splash_adv_bg_view"));
        Activity oppoActivity = ULSplashActivity.splashActivity;
        SplashAdParams splashAdParams = new SplashAdParams.Builder().setFetchTimeout(fetchTimeout)
                .setTitle(ULTool.getAppName(oppoActivity)).setDesc(description)
                .build();
        ISplashAdListener splashAdListener = new ISplashAdListener() {
            @Override
            public void onAdShow() {
                ULLog.info(TAG, "onAdShow");
                AdvLogger.getInstance().write(AdvLogger.getInstance().buildMessage(TAG, "showAdv", "onAdShow", getAdvId()));
                setShowing(true);
                ULAdvManager.reportLoadSuccess(getAdvKey());
                ULAdvManager.reportShowSuccess(getAdvKey(), "展示广告成功", getShowData());
                ULAdvManager.reportImpression(getAdvKey(), "展示广告成功", null, getShowData());
                // Tells the splash activity that an ad actually appeared, which the launch flow
                // can use when deciding how to proceed.
                ULSplashActivity.setAdvShown(true);
            }

            @Override
            public void onAdShow(String arg) {
                ULLog.info(TAG, "onAdShow:" + arg);
            }

            @Override
            public void onAdFailed(int errCode, String errMsg) {
                String msg = "errCode=" + errCode + " errMsg=" + errMsg;
                AdvLogger.getInstance().write(AdvLogger.getInstance().buildMessage(TAG, "showAdv", "onAdFailed", msg, getAdvId()));
                ULLog.error(TAG, "onAdFailed(int,String) " + msg);
                //当广告加载失败的时候，记得销毁广告
                destroyAds();
                ULAdvManager.reportLoadFailed(getAdvKey(), msg);
                ULAdvManager.notifyShowFailed(getAdvKey(), msg, getShowData());
            }

            @Override
            public void onAdFailed(String errMsg) {
                ULLog.error(TAG, "onAdFailed(String) errMsg=" + errMsg);
            }

            @Override
            public void onAdDismissed() {
                ULLog.info(TAG, "onAdDismissed");
                AdvLogger.getInstance().write(AdvLogger.getInstance().buildMessage(TAG, "showAdv", "onAdDismissed", getAdvId()));
                setShowing(false);
                ULAdvManager.reportClose(getAdvKey(), getShowData());
                // The jump happens only when the splash activity says it is allowed; otherwise the
                // close is reported and the activity stays.
                if (ULSplashActivity.canJumpToGame()) {
                    ULSplashActivity.jumpToGame(true);
                }
            }

            @Override
            public void onAdClick() {
                ULLog.info(TAG, "onAdClick");
                AdvLogger.getInstance().write(AdvLogger.getInstance().buildMessage(TAG, "showAdv", "onAdClick", getAdvId()));
                if (!clicked) {
                    clicked = true;
                    ULAdvManager.reportClick(getAdvKey(), "点击广告", null, getShowData());
                }
            }
        };
        clicked = false;
        // Only one of the two fields is assigned per call, so an ad object from an earlier show of
        // the other orientation stays until onDestroy or a failure releases it.
        if (ULTool.isLandscape(oppoActivity)) {
            // 横版开屏广告
            landSplashAd = new LandSplashAd(oppoActivity, getAdvId(), splashAdListener, splashAdParams);
        } else {
            // 竖版开屏广告
            splashAd = new SplashAd(oppoActivity, getAdvId(), splashAdListener, splashAdParams);
        }
    }

    @Override
    protected void loadAdv() {
        // Nothing is preloaded; the splash ad is fetched in showAdv, and this only marks the load
        // state for the base class.
        loadState = 1;
    }

    @Override
    protected void initAdv() {
    }

    @Override
    protected void reinitAdv() {
    }

    @Override
    protected void hideAdv() {
    }

    @Override
    public void onInitModule() {

    }

    @Override
    public void onDestroyView() {

    }

    @Override
    public void onTouchEvent(MotionEvent ev) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public JsonObject getModuleInfo(JsonObject extraInfo) {
        return null;
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onPrepare() {

    }

    @Override
    public void onFinish() {
    }

    @Override
    public String getValue(String key) {
        return null;
    }

    @Override
    public String onJsonRpcCall(String key) {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onSdkInit(boolean isSuccess) {
        // This is the only shown place that sets sdkInitialized, so showAdv fails until the module
        // reports a successful init.
        this.sdkInitialized = isSuccess;
        if (sdkInitialized) {
            loadAdv();
        }
    }

    @Override
    public void onRelease() {

    }

    @Override
    public void onReset() {

    }

    @Override
    public void onDestroy() {
        // Both fields are cleared on the calling thread, unlike destroyAds, which posts the same
        // work to the main looper.
        if (splashAd != null) {
            splashAd.destroyAd();
            splashAd = null;
        }
        if (landSplashAd != null) {
            landSplashAd.destroyAd();
            landSplashAd = null;
        }
    }

    @Override
    public String getModuleName() {
        // The name returned here is ULAdvOppo's simple name, not the value passed to setModuleName
        // in the constructor.
        return ULAdvOppo.class.getSimpleName();
    }

    @Override
    public void closeAdv(JsonValue configArgs) {

    }

    private void destroyAds() {
        // 在主线程中销毁广告
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (splashAd != null) {
                    splashAd.destroyAd();
                    splashAd = null;
                }
                if (landSplashAd != null) {
                    landSplashAd.destroyAd();
                    landSplashAd = null;
                }
            }
        });
    }
}
