/*
 * Central router: onGameRequest parses one request and handles login and user info through events,
 * and pay and exit through the listeners a channel set. It builds the /c/getConfig answer from the
 * config and every module, passes ad commands to ULAdvManager, and hands every other command to
 * all modules. The instance is created lazily under a lock.
 */
package cn.norrovia.base;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.List;

import cn.norrovia.base.adv.ULAdvManager;
import sdk.common.event.EventManager;

/**
 * Holds the started modules and the channel's pay and exit listeners, and routes each game
 * request to the module that answers it.
 */
public class ULModuleManager {
    private static ULModuleManager instance;
    private final List<ULModuleBase> modules = new ArrayList<>();
    private PayListener payListener;
    private ExitListener exitListener;

    public interface PayListener {
        void onPay(JsonValue payParams);
    }

    public interface ExitListener {
        void onExit(JsonValue exitParams);
    }

    public static synchronized ULModuleManager getInstance() {
        if (instance == null) {
            instance = new ULModuleManager();
        }
        return instance;
    }

    public void setPayListener(PayListener listener) {
        payListener = listener;
    }

    public void setExitListener(ExitListener listener) {
        exitListener = listener;
    }

    /**
     * Returns the live list, not a copy; NorroViaManager iterates it for lifecycle calls and uses
     * its emptiness to create modules only once.
     */
    public List<ULModuleBase> getModules() {
        return modules;
    }

    public void addModule(ULModuleBase module) {
        modules.add(module);
    }

    /**
     * Handles one game request, {"cmd": "/c/...", "data": {...}}.
     */
    public void onGameRequest(String requestJson) {
        // Input that is not a JSON object makes readFrom throw, and the exception leaves this
        // method.
        JsonObject request = JsonObject.readFrom(requestJson);
        String cmd = request.getString("cmd", "");
        JsonValue data = request.get("data");
        // Missing or non-object data becomes an empty object, so handlers never get null:
        // {"cmd":"/c/pay","data":[1]} reaches the pay listener as {}.
        JsonObject dataObject = data != null && data.isObject() ? data.asObject() : new JsonObject();
        ULLog.info("ULModuleManager", "request " + cmd + " " + dataObject);
        switch (cmd) {
            case "/c/userLogin":
                EventManager.getInstance().dispatch("eventOnUserLogin", dataObject);
                break;
            case "/c/getUserInfoMsg":
                EventManager.getInstance().dispatch("eventGetUserInfoMsg", dataObject);
                break;
            case "/c/pay":
                // With no listener set, the request is dropped and the game gets no answer.
                if (payListener != null) {
                    payListener.onPay(dataObject);
                }
                break;
            case "/c/exit":
                if (exitListener != null) {
                    exitListener.onExit(dataObject);
                }
                break;
            case "/c/getConfig":
                JsonObject config = new JsonObject();
                config.set("gameId", ULConfig.getGameId());
                // payInfo is copied only when the config holds an object under o_sdk_pay_info.
                JsonValue payInfo = ULConfig.get().get("o_sdk_pay_info");
                if (payInfo != null && payInfo.isObject()) {
                    config.set("payInfo", payInfo);
                }
                // Modules add their entries in list order, so a later module can overwrite a key
                // set earlier.
                for (ULModuleBase module : modules) {
                    module.getModuleInfo(config);
                }
                // Set after the modules so that none can replace the game's userData; a missing
                // userData is echoed as "".
                config.set("userData", dataObject.get("userData") != null ? dataObject.get("userData") : JsonValue.valueOf(""));
                NorroViaManager.JsonRpcCall("/c/getConfigResult", config);
                break;
            case "/c/showAdv":
            case "/c/closeAdv":
            case "/c/clickAdv":
                ULAdvManager.onGameRequest(cmd, dataObject, requestJson);
                break;
            default:
                // Every module sees every unrouted command and decides itself whether to answer;
                // return values are ignored.
                for (ULModuleBase module : modules) {
                    module.onJsonRpcCall(requestJson);
                }
                break;
        }
    }
}
