/*
 * The first screen: it records itself as the current activity, starts the ad modules and asks the
 * splash ad object to show. jumpToGame opens the game in three cases: at once when no splash
 * object is registered, when a show result reports code 0, or from onResume when setAdvShown
 * marked a show and the ad is no longer showing. Static fields carry the launcher instance, the
 * shown flag and whether the launcher is in the foreground. Other code can therefore call
 * setAdvShown, canJumpToGame and jumpToGame without holding the Activity.
 */
package cn.norrovia.launch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.eclipsesource.json.JsonObject;

import cn.norrovia.base.NorroVia;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.ULLog;
import cn.norrovia.base.adv.ULAdvManager;
import cn.norrovia.base.adv.ULAdvObjectBase;
import cn.norrovia.utils.JsonUtil;
import cn.norrovia.utils.ULTool;

/**
 * The launcher: shows the splash ad, then opens the game's Activity (s_sdk_game_activity in the
 * config) once the ad is dismissed or fails.
 */
public class ULSplashActivity extends Activity {
    private static final String TAG = "ULSplashActivity";
    public static final String EXTRA_ADV_SHOWN = "advShown";
    public static Activity splashActivity;
    private static boolean advShown;
    private static boolean foreground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        splashActivity = this;
        // Reset on every creation because the flag is static and would otherwise carry over from
        // an earlier launcher instance.
        advShown = false;
        NorroVia.setCurrentActivity(this);
        NorroViaManager.startAdv(this);
        ULAdvObjectBase splash = ULAdvManager.getAdvObject(ULAdvManager.AdvType.splash.name());
        // With no splash object registered the game opens at once, with shown false.
        if (splash == null) {
            jumpToGame(false);
            return;
        }
        // Until the game sets its own listener, a failed splash show opens the game.
        NorroViaManager.setJsonRpcListener(new NorroViaManager.JsonRpcListener() {
            @Override
            public void onJsonRpcCall(String cmd, JsonObject data) {
                // A missing or unreadable code reads as 1, so only an explicit 0 jumps; other
                // commands are ignored.
                if ("/c/showAdvResult".equals(cmd) && JsonUtil.getInt(data, "code", 1) == 0) {
                    jumpToGame(false);
                }
            }
        });
        splash.showAdv(new JsonObject().set("advType", ULAdvManager.AdvType.splash.name()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
        // The ad ended while the launcher was in the background.
        ULAdvObjectBase splash = ULAdvManager.getAdvObject(ULAdvManager.AdvType.splash.name());
        // All three must hold: for example, a show was marked, the user came back, and isShowing
        // is now false, so the game opens with shown true.
        if (advShown && splash != null && !splash.isShowing()) {
            jumpToGame(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        foreground = false;
    }

    public static void setAdvShown(boolean shown) {
        advShown = shown;
    }

    public static boolean canJumpToGame() {
        // True only while this launcher still exists and sits between onResume and onPause.
        return splashActivity != null && foreground;
    }

    /**
     * Opens the game's Activity and closes the launcher; only the first call does anything.
     */
    public static void jumpToGame(boolean shown) {
        Activity activity = splashActivity;
        if (activity == null) {
            return;
        }
        // Cleared before the game starts, so a second call, whether from the listener or from
        // onResume, returns at the null check.
        splashActivity = null;
        String gameActivity = ULTool.getConfigString("s_sdk_game_activity", "");
        try {
            Intent intent = new Intent(activity, Class.forName(gameActivity));
            intent.putExtra(EXTRA_ADV_SHOWN, shown);
            activity.startActivity(intent);
        } catch (ClassNotFoundException e) {
            // The launcher still finishes below even when the configured class cannot be loaded.
            ULLog.error(TAG, "game activity not found: " + gameActivity);
        }
        activity.finish();
    }
}
