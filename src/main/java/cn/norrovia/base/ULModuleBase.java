/*
 * Defines the hooks of a module. NorroViaManager calls onInitModule when it adds the module, and
 * ULModuleManager calls getModuleInfo for /c/getConfig and onJsonRpcCall for commands it does not
 * route itself; resume and focus changes do nothing unless a module overrides them.
 */
package cn.norrovia.base;

import com.eclipsesource.json.JsonObject;

/**
 * A module that NorroViaManager starts and hands the game's requests to.
 */
public abstract class ULModuleBase {

    public abstract void onInitModule();

    /**
     * Adds this module's part of the /c/getConfig answer to the given object.
     */
    public abstract JsonObject getModuleInfo(JsonObject request);

    public abstract String getValue(String key);

    public abstract void onDestroy();

    /**
     * Receives every game request ({"cmd", "data"}) that no listener of the manager takes.
     */
    public abstract String onJsonRpcCall(String requestJsonString);

    public void onResume() {
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }
}
