/*
 * On its first run it builds the ad objects from the config's type-to-id map and keeps them in
 * advs. It then starts the Oppo SDK with the configured app id and the current activity. The SDK's
 * success or failure is forwarded to every ad object's onSdkInit. Any later run finds advs already
 * set and only asks ULAdvManager to reinit the ads. onDestroy passes destruction on to each ad
 * object, and the JSON-RPC and info hooks answer null.
 */
package cn.norrovia.module.sdk;

import com.eclipsesource.json.JsonObject;
import com.heytap.msp.mobad.api.MobAdManager;

import java.util.ArrayList;
import java.util.List;

import cn.norrovia.base.NorroVia;
import cn.norrovia.base.ULLog;
import cn.norrovia.base.ULModuleBase;
import cn.norrovia.base.adv.ULAdvManager;
import cn.norrovia.base.adv.ULAdvObjectBase;
import cn.norrovia.utils.ULTool;

/**
 * The Oppo ad platform: starts the ad SDK with the config's app id, creates one ad object for each
 * type in the config's ad ids and tells each whether the SDK is ready. Started again once the
 * game's Activity is there, it lets the ad objects that waited for it create their ads.
 */
public class ULAdvOppo extends ULModuleBase {
    private static final String TAG = "ULAdvOppo";
    /**
     * Null until the first onInitModule; once set, it marks later calls as reinit runs.
     */
    private List<ULAdvObjectBase> advs;

    @Override
    public void onInitModule() {
        if (advs != null) {
            ULAdvManager.reinitAdv();
            return;
        }
        advs = new ArrayList<>();
        JsonObject ids = ULTool.getConfigObject("o_sdk_adv_oppo_adv_ids", new JsonObject());
        for (JsonObject.Member member : ids) {
            // A non-string id is taken as its JSON text, so 123 becomes "123"; unknown types give
            // null and are skipped.
            ULAdvObjectBase adv = create(member.getName(), ULTool.asString(member.getValue(), ""));
            if (adv != null) {
                advs.add(adv);
            }
        }
        String appId = ULTool.getConfigString("s_sdk_adv_oppo_app_id", "");
        // The ad objects exist before the SDK starts, so each of them receives onSdkInit whatever
        // the outcome.
        MobAdManager.getInstance().init(NorroVia.getCurrentActivity(), appId, new MobAdManager.InitListener() {
            @Override
            public void onSuccess() {
                ULLog.info(TAG, "ad sdk ready");
                tellSdkInit(true);
            }

            @Override
            public void onFailed(String msg) {
                ULLog.error(TAG, "ad sdk failed: " + msg);
                tellSdkInit(false);
            }
        });
    }

    /**
     * Every ad gets the same result; nothing here retries after a failure.
     */
    private void tellSdkInit(boolean success) {
        for (ULAdvObjectBase adv : advs) {
            adv.onSdkInit(success);
        }
    }

    private static ULAdvObjectBase create(String type, String advId) {
        // Keys are matched exactly and case-sensitively, so "Banner" falls to the default branch.
        switch (type) {
            case "splash":
                return new ULAdvOppoSplash(advId);
            case "video":
                return new ULAdvOppoVideo(advId);
            case "template":
                return new ULAdvOppoTemplate(advId);
            case "banner":
                return new ULAdvOppoTemplateBanner(advId);
            case "inter":
                return new ULAdvOppoTemplateInter(advId);
            case "textBanner":
                return new ULAdvOppoNativeTextBanner(advId);
            default:
                ULLog.warn(TAG, "unknown ad type " + type);
                return null;
        }
    }

    @Override
    public JsonObject getModuleInfo(JsonObject request) {
        return null;
    }

    @Override
    public String getValue(String key) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Guarded because onDestroy can come before any onInitModule has built the list.
        if (advs != null) {
            for (ULAdvObjectBase adv : advs) {
                adv.onDestroy();
            }
        }
    }

    @Override
    public String onJsonRpcCall(String requestJsonString) {
        return null;
    }
}
