/*
 * Wires the game to the modules. init stores the game's Activity, loads the config and, once per
 * process, creates and starts the channel, email and ad modules. Game requests go to
 * ULModuleManager, and module answers come back through JsonRpcCall to the listener. startAdv may
 * run earlier from the launcher and creates the ad module that init then reuses; lifecycle calls
 * go to whatever modules the manager holds, so before init they do nothing.
 */
package cn.norrovia.base;

import android.app.Activity;
import android.content.Context;

import com.eclipsesource.json.JsonObject;

import cn.norrovia.module.sdk.ULAdvOppo;
import cn.norrovia.module.sdk.ULModuleEmail;
import cn.norrovia.module.sdk.ULOppo;

/**
 * The game's entry: it takes the game's Activity, starts the modules, hands the game's requests to
 * them and their answers (JsonRpcCall) to the listener that the game set.
 */
public class NorroViaManager {
    private static final String TAG = "NorroViaManager";
    private static Activity gameActivity;
    private static String openId = "";
    private static JsonRpcListener listener;
    private static ULAdvOppo advModule;

    /**
     * The game's side of the calls that the modules send.
     */
    public interface JsonRpcListener {
        void onJsonRpcCall(String cmd, JsonObject data);
    }

    public static void setJsonRpcListener(JsonRpcListener rpcListener) {
        listener = rpcListener;
    }

    /**
     * Starts the ad platform alone, before the game's Activity exists (the launcher's splash).
     */
    public static synchronized ULAdvOppo startAdv(Context context) {
        ULConfig.load(context);
        // Only the first call creates and starts the ad module; later calls return the same
        // instance.
        if (advModule == null) {
            advModule = new ULAdvOppo();
            advModule.onInitModule();
        }
        return advModule;
    }

    /**
     * Called by the game's Activity in onCreate: reads the config, creates the modules and starts
     * each. The ad platform, if the launcher started it, is told that the game's Activity is here.
     */
    public static synchronized void init(Activity activity) {
        // The activity is recorded on every call, even when the check below returns early because
        // modules already exist.
        gameActivity = activity;
        NorroVia.setCurrentActivity(activity);
        ULConfig.load(activity);
        ULModuleManager manager = ULModuleManager.getInstance();
        if (!manager.getModules().isEmpty()) {
            return;
        }
        // ULAdvOppo starts the ad SDK on its first onInitModule and re-inits its ads on a later one.
        if (advModule == null) {
            advModule = new ULAdvOppo();
        }
        // This order is the order in which getConfig collects module entries and unrouted requests
        // reach the modules.
        ULModuleBase[] modules = {new ULOppo(), new ULModuleEmail(), advModule};
        for (ULModuleBase module : modules) {
            // Each module is listed before its onInitModule runs, so it is already present if
            // starting it leads to a request.
            manager.addModule(module);
            module.onInitModule();
        }
    }

    /**
     * One game request: {"cmd": "/c/...", "data": {...}}.
     */
    public static void callFromGame(String requestJson) {
        ULModuleManager.getInstance().onGameRequest(requestJson);
    }

    public static void onResume() {
        for (ULModuleBase module : ULModuleManager.getInstance().getModules()) {
            module.onResume();
        }
    }

    public static void onWindowFocusChanged(boolean hasFocus) {
        for (ULModuleBase module : ULModuleManager.getInstance().getModules()) {
            module.onWindowFocusChanged(hasFocus);
        }
    }

    public static void JsonRpcCall(String cmd, JsonObject data) {
        ULLog.info(TAG, "JsonRpcCall " + cmd + " " + data);
        // With no listener set the answer is only logged and then lost.
        if (listener != null) {
            listener.onJsonRpcCall(cmd, data);
        }
    }

    public static Activity getActivity() {
        return gameActivity;
    }

    public static Activity getGameActivity() {
        return gameActivity;
    }

    public static String getOpenId() {
        return openId;
    }

    public static void setOpenId(String id) {
        openId = id;
    }
}
