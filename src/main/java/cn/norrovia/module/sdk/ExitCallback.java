/*
 * Receives the GameCenterSDK exit confirmation, pauses game sound through a JSON-RPC call, then
 * has the owning ULOppo confirm the exit after a short delay, carrying the value stored in the
 * ExitRunnable.
 */
package cn.norrovia.module.sdk;

import cn.norrovia.base.NorroViaManager;

import com.eclipsesource.json.JsonObject;
import com.nearme.game.sdk.callback.GameExitCallback;

class ExitCallback implements GameExitCallback {
    final private ULOppo.ExitRunnable runnable;

    ExitCallback(ULOppo.ExitRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void exitGame() {
        NorroViaManager.JsonRpcCall("/c/pauseSound", new JsonObject());
        runnable.owner.delayExit(runnable.value);
    }

}
