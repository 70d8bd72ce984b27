/*
 * Stands in for a game: onCreate registers a listener that prints every answer and then starts
 * NorroViaManager, request wraps a command and its data for callFromGame, and resume and focus
 * changes are passed on to the modules.
 */
package cn.norrovia.example;

import android.app.Activity;
import android.os.Bundle;

import com.eclipsesource.json.JsonObject;

import cn.norrovia.base.NorroViaManager;

/**
 * The game's side, no more: it hands itself to NorroViaManager, prints every call it receives and
 * sends requests.
 */
public class ExampleGameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is set before init so that answers sent while the modules start reach it
        // instead of only being logged.
        NorroViaManager.setJsonRpcListener(new NorroViaManager.JsonRpcListener() {
            @Override
            public void onJsonRpcCall(String cmd, JsonObject data) {
                System.out.println("game <- " + cmd + " " + data);
            }
        });
        NorroViaManager.init(this);
    }

    public void request(String cmd, JsonObject data) {
        System.out.println("game -> " + cmd + " " + data);
        // Builds {"cmd": cmd, "data": data}, the shape that ULModuleManager.onGameRequest parses.
        NorroViaManager.callFromGame(new JsonObject().set("cmd", cmd).set("data", data).toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        NorroViaManager.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        NorroViaManager.onWindowFocusChanged(hasFocus);
    }
}
