/*
 * Runs the whole flow on Robolectric's paused main looper. It signs a player in to the game center
 * stub, lets the splash launcher run out its ad time, and builds the game activity from the intent
 * the launcher started. It then sends four requests in order, running the main looper after each
 * so that work posted to the main thread is done. The email stub listens on the port of the
 * configured email server URL and is stopped in finally even when a step throws.
 */
package cn.norrovia.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.heytap.msp.mobad.api.ad.SplashAd;
import com.nearme.game.sdk.GameCenterSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import cn.norrovia.base.ULConfig;
import cn.norrovia.launch.ULSplashActivity;
import cn.norrovia.stubs.EmailServer;
import cn.norrovia.utils.ULTool;

/**
 * The start, with Robolectric as the Android host: the launcher shows the splash ad and opens the
 * example game, which logs in, reads its config and sends itself an email and reads it back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart {

    @Test
    public void start() throws Exception {
        GameCenterSDK.signIn("oppo-player-1", "Local Player", 20);
        ActivityController<ULSplashActivity> launcher = Robolectric.buildActivity(ULSplashActivity.class).setup();
        // The port comes from the s_sdk_email_server_url config entry; Uri.getPort gives -1 when
        // the URL carries no port.
        EmailServer emailServer = EmailServer.start(Uri.parse(ULTool.getConfigString("s_sdk_email_server_url", "")).getPort(), "/email2");
        try {
            System.out.println("splash ad showing");
            // Advancing the main looper by the ad's show time lets the splash finish and start the
            // next activity.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashAd.SHOW_MILLIS));
            Intent next = shadowOf(launcher.get()).getNextStartedActivity();
            System.out.println("splash ad dismissed, opening " + next.getComponent().getClassName());
            // The game activity is built from the launcher's own intent, so it receives whatever
            // extras the launcher put in.
            ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class, next).setup().get();
            game.request("/c/userLogin", new JsonObject().set("fromGame", true).set("userData", "login-1"));
            idle();
            game.request("/c/getConfig", new JsonObject());
            idle();
            game.request("/c/sendEmailToUser", new JsonObject().set("title", "Welcome").set("content", "Your starter pack")
                    .set("attachment", new JsonArray().add(new JsonObject().set("itemId", 1).set("count", 60)))
                    .set("userIds", new JsonArray().add("oppo-player-1")).set("expiration", 7));
            waitForHttp();
            game.request("/c/getUserEmail", new JsonObject().set("userId", "oppo-player-1").set("gameId", ULConfig.getGameId()));
            waitForHttp();
        } finally {
            emailServer.stop();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** HttpHelper answers from a worker thread through the main looper. */
    private static void waitForHttp() throws InterruptedException {
        // Twenty rounds of a 50 ms sleep and a looper idle give worker threads about one second in
        // all; an answer still pending after that is never delivered to the game.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            idle();
        }
    }
}
