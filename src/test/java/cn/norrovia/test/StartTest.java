/*
 * Starts from the launcher Activity as a device would. The splash screen either shows its ad and
 * then opens the game Activity, or opens the game at once when the ad cannot show, recording which
 * happened in EXTRA_ADV_SHOWN.
 */
package cn.norrovia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.eclipsesource.json.JsonObject;
import com.heytap.msp.mobad.api.ad.SplashAd;
import com.nearme.game.sdk.GameCenterSDK;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import cn.norrovia.example.ExampleGameActivity;
import cn.norrovia.launch.ULSplashActivity;

public class StartTest extends ModuleTestBase {

    @Test
    public void splashIsShownAndDismissedThenTheGameStartsAndLogsIn() {
        // A player is signed in beforehand so the later login can answer with openId p1.
        GameCenterSDK.signIn("p1", "Ann", 20);
        ActivityController<ULSplashActivity> launcher = Robolectric.buildActivity(ULSplashActivity.class).setup();
        idle();
        ViewGroup content = launcher.get().findViewById(android.R.id.content);
        // While the splash ad shows, the content view holds two children and no Activity has been
        // started yet.
        assertEquals(2, content.getChildCount());
        assertTrue(shadowOf(launcher.get()).getNextStartedActivity() == null);
        // After SHOW_MILLIS the splash ad has ended, so the game Activity is started with the flag
        // set and the launcher finishes.
        idleFor(SplashAd.SHOW_MILLIS);
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(ExampleGameActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(ULSplashActivity.EXTRA_ADV_SHOWN, false));
        assertTrue(launcher.get().isFinishing());
        // The game Activity is built from that same intent, and its own requests go through the
        // same bridge.
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class, next).setup().get();
        listen();
        game.request("/c/userLogin", new JsonObject().set("fromGame", true));
        idle();
        assertEquals("p1", last("/c/userLoginResult").get("loginData").asObject().getString("openId", ""));
        game.request("/c/showAdv", new JsonObject().set("advType", "template"));
        idle();
        assertEquals(1, last("/c/showAdvResult").getInt("code", -1));
    }

    @Test
    public void splashThatCannotShowOpensTheGameAtOnce() {
        // An empty app id keeps the ad from showing, so the game starts without any idling. The
        // default of true proves the flag was set to false.
        config().set("s_sdk_adv_oppo_app_id", "");
        ActivityController<ULSplashActivity> launcher = Robolectric.buildActivity(ULSplashActivity.class).setup();
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(ExampleGameActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra(ULSplashActivity.EXTRA_ADV_SHOWN, true));
    }
}
