/*
 * Static registry of ad objects in two maps: by key in registration order, and by type, where a
 * later registration of the same type replaces the earlier one. Game ad commands are routed by the
 * advType in their data. The report methods either only log and update an ad's load state, or send
 * the game a result built by answer, which copies the request's data and adds code, msg, advType
 * and, for clicks and rewards, advData.
 */
package cn.norrovia.base.adv;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.ULLog;
import cn.norrovia.utils.ULTool;

/**
 * Keeps the ad objects by key and by type, hands them the game's /c/showAdv, /c/closeAdv and
 * /c/clickAdv, and tells the game what its ads did, echoing the data of the game's request.
 */
public class ULAdvManager {
    private static final String TAG = "ULAdvManager";
    public static final String REWARD_NOT_COMPLETED = "reward not completed";
    private static final Map<String, ULAdvObjectBase> byKey = new LinkedHashMap<>();
    private static final Map<String, ULAdvObjectBase> byType = new HashMap<>();

    public enum AdvType {splash, video, template, banner, inter, textBanner, interVideo}

    /**
     * Both maps are written together under the class lock; a key or type already present is
     * overwritten.
     */
    static synchronized void register(ULAdvObjectBase adv) {
        byKey.put(adv.getAdvKey(), adv);
        byType.put(adv.getAdvType(), adv);
    }

    public static synchronized ULAdvObjectBase getAdvObject(String advType) {
        return byType.get(advType);
    }

    /**
     * The game's Activity has come: each ad object that waited for it is created now.
     */
    public static void reinitAdv() {
        List<ULAdvObjectBase> all;
        synchronized (ULAdvManager.class) {
            // The list is copied under the lock and iterated outside it, so an ad's reinitAdv can
            // register or look up ads without a ConcurrentModificationException, and the lock is
            // not held while ads start.
            all = new ArrayList<>(byKey.values());
        }
        for (ULAdvObjectBase adv : all) {
            adv.reinitAdv();
        }
    }

    /**
     * One ad request of the game; its data names the ad by "advType".
     */
    public static void onGameRequest(String cmd, JsonObject data, String requestJson) {
        // A request without advType reads as "" and fails as unsupported, unless an ad was
        // registered with that type.
        String advType = ULTool.getString(data, "advType", "");
        ULAdvObjectBase adv = getAdvObject(advType);
        if (adv == null) {
            ULLog.error(TAG, cmd + ": no ad of type " + advType);
            // A failed show is answered as /c/showAdvResult with code 0; the other commands answer
            // through sendResponse, also with code 0.
            if ("/c/showAdv".equals(cmd)) {
                NorroViaManager.JsonRpcCall("/c/showAdvResult", answer(data, 0, "unsupported advType " + advType, advType, null));
            } else {
                sendResponse(data, 0, "unsupported advType " + advType);
            }
            return;
        }
        switch (cmd) {
            case "/c/showAdv":
                adv.showAdv(data);
                break;
            case "/c/closeAdv":
                adv.closeAdv(data);
                break;
            default:
                // The remaining command routed here, /c/clickAdv, goes to the ad as the full
                // request JSON.
                adv.onJsonRpcCall(requestJson);
                break;
        }
    }

    private static synchronized ULAdvObjectBase byKey(String key) {
        return byKey.get(key);
    }

    private static String typeOf(String key) {
        ULAdvObjectBase adv = byKey(key);
        // An unknown key gives an empty advType in the answers.
        return adv != null ? adv.getAdvType() : "";
    }

    private static void setLoadState(String key, int state) {
        ULAdvObjectBase adv = byKey(key);
        if (adv != null) {
            adv.setLoadState(state);
        }
    }

    private static JsonObject answer(JsonObject showData, int code, String msg, String advType, JsonObject advData) {
        // The game's data is copied first, so its own keys are echoed back and showData is left
        // unchanged; code, msg and advType then overwrite keys of the same name. For example,
        // {"advType":"x","tag":"a"} shown by a video ad gives
        // {"advType":"video","tag":"a","code":1,"msg":...}.
        JsonObject answer = showData != null ? new JsonObject().merge(showData) : new JsonObject();
        answer.set("code", code);
        answer.set("msg", msg);
        answer.set("advType", advType);
        if (advData != null) {
            answer.set("advData", advData);
        }
        return answer;
    }

    private static void log(String key, String what) {
        ULLog.info(TAG, key + ": " + what);
    }

    public static void reportShowRequest(String key) {
        log(key, "show requested");
        // A show request sets load state 2, and a load success or failure sets it to 1; unknown
        // keys are ignored.
        setLoadState(key, 2);
    }

    public static void reportLoadSuccess(String key) {
        log(key, "loaded");
        setLoadState(key, 1);
    }

    public static void recordLoadFailure(String key) {
        log(key, "load failure recorded");
    }

    public static void reportLoadFailed(String key, String msg) {
        log(key, "load failed: " + msg);
        setLoadState(key, 1);
    }

    public static void reportShowSuccess(String key, String msg, JsonObject showData) {
        // Success and failure of a show both answer /c/showAdvResult, with code 1 or 0.
        NorroViaManager.JsonRpcCall("/c/showAdvResult", answer(showData, 1, msg, typeOf(key), null));
    }

    public static void reportImpression(String key, String msg, JsonObject advData, JsonObject showData) {
        log(key, "impression: " + msg);
    }

    public static void notifyShowFailed(String key, String msg, JsonObject showData) {
        NorroViaManager.JsonRpcCall("/c/showAdvResult", answer(showData, 0, msg, typeOf(key), null));
    }

    public static void reportClick(String key, String msg, JsonObject advData, JsonObject showData) {
        NorroViaManager.JsonRpcCall("/c/onAdvClick", answer(showData, 1, msg, typeOf(key), advData));
    }

    public static void reportClose(String key, JsonObject showData) {
        NorroViaManager.JsonRpcCall("/c/onAdvClose", answer(showData, 1, "关闭广告", typeOf(key), null));
    }

    /**
     * A reward answer carries advData on success and none on failure; both use /c/onAdvReward.
     */
    public static void reportRewardSuccess(String key, String msg, JsonObject advData, JsonObject showData) {
        NorroViaManager.JsonRpcCall("/c/onAdvReward", answer(showData, 1, msg, typeOf(key), advData));
    }

    public static void reportRewardFailed(String key, String msg, JsonObject showData) {
        NorroViaManager.JsonRpcCall("/c/onAdvReward", answer(showData, 0, msg, typeOf(key), null));
    }

    /**
     * The answer to the game's /c/closeAdv.
     */
    public static void sendResponse(JsonValue request, int code, String msg) {
        // The advType echoed here is the one in the game's request, not one looked up by key.
        JsonObject data = ULTool.toJsonObject(request, null);
        NorroViaManager.JsonRpcCall("/c/closeAdvResult", answer(data, code, msg, ULTool.getString(data, "advType", ""), null));
    }

    /**
     * A native ad's data for the game to draw itself, when no renderer took it.
     */
    public static void sendNativeAdvData(JsonObject showData, String advType, int code, String msg, JsonObject advData) {
        NorroViaManager.JsonRpcCall("/c/nativeAdvData", answer(showData, code, msg, advType, advData));
    }

    public static void onFullScreenStart() {
        ULLog.info(TAG, "full-screen ad started");
    }

    public static void onFullScreenEnd() {
        ULLog.info(TAG, "full-screen ad ended");
    }
}
