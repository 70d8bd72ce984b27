/*
 * Before each test, restores the static fields of the listed classes to the values captured the
 * first time and empties the collections and maps they hold. request wraps a command and its data
 * in the JSON envelope that callFromGame takes. The listener installed by listen logs every reply
 * in order, and callsOf, last and await read that log back.
 */
package cn.norrovia.test;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.eclipsesource.json.JsonObject;
import com.heytap.msp.mobad.api.MobAdManager;
import com.heytap.msp.mobad.api.ad.RewardVideoAd;
import com.nearme.game.sdk.GameCenterSDK;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.norrovia.base.NorroVia;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.ULConfig;
import cn.norrovia.base.ULModuleManager;
import cn.norrovia.base.ULVerifyState;
import cn.norrovia.base.adv.AdvLogger;
import cn.norrovia.base.adv.ULAdvManager;
import cn.norrovia.launch.ULSplashActivity;
import cn.norrovia.module.sdk.ULModuleEmail;
import cn.norrovia.module.sdk.ULOppo;
import cn.norrovia.utils.DialogHelper;
import cn.norrovia.utils.PrefsHelper;
import cn.norrovia.utils.timer.core.TaskScheduler;
import foundation.app.bus.EventDispatcher;
import sdk.common.event.EventManager;

/**
 * Runs each test on a fresh process state (the modules keep theirs in statics), records what the
 * modules send to the game, and starts the game as the program does: an Activity handed to
 * NorroViaManager.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleTestBase {
    /**
     * Every class whose statics must not leak between tests; a class missing from this list keeps
     * the state left by the previous test.
     */
    private static final Class<?>[] STATEFUL = {ULOppo.class, ULModuleEmail.class, NorroViaManager.class,
            ULModuleManager.class, ULConfig.class, NorroVia.class, ULVerifyState.class, EventManager.class,
            EventDispatcher.class, ULAdvManager.class, AdvLogger.class, TaskScheduler.class, DialogHelper.class,
            PrefsHelper.class, ULSplashActivity.class, GameCenterSDK.class, MobAdManager.class, RewardVideoAd.class};
    /**
     * Static, so the capture happens only once, and later tests restore to it rather than to
     * whatever the previous test left behind.
     */
    private static Map<Field, Object> initial;
    /**
     * Parallel lists: index i of cmds and of datas together form one reply, which is how callsOf
     * pairs them.
     */
    protected final List<String> cmds = new ArrayList<>();
    protected final List<JsonObject> datas = new ArrayList<>();
    protected Activity game;

    @Before
    public void resetProcessState() throws Exception {
        if (initial == null) {
            initial = new HashMap<>();
            for (Class<?> type : STATEFUL) {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                        field.setAccessible(true);
                        initial.put(field, field.get(null));
                    }
                }
            }
        }
        for (Map.Entry<Field, Object> entry : initial.entrySet()) {
            Field field = entry.getKey();
            Object value = entry.getValue();
            // Final fields cannot be set back, so only the clearing below applies to them; a
            // non-final field is given its captured object again.
            if (!Modifier.isFinal(field.getModifiers())) {
                field.set(null, value);
            }
            // The captured collection is the same instance the previous test may have filled, so
            // it is emptied in place, and every static list or map starts each test empty.
            if (value instanceof Collection) {
                ((Collection<?>) value).clear();
            } else if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            }
        }
    }

    /** The config, editable before the modules start. */
    protected JsonObject config() {
        return ULConfig.load(RuntimeEnvironment.getApplication());
    }

    protected void listen() {
        NorroViaManager.setJsonRpcListener((cmd, data) -> {
            cmds.add(cmd);
            datas.add(data);
        });
    }

    protected Activity startGame() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // listen runs before init so that replies sent during start-up are logged too.
        listen();
        NorroViaManager.init(game);
        return game;
    }

    protected void request(String cmd, JsonObject data) {
        // The game's calls arrive as one JSON string with a "cmd" and a "data" member.
        NorroViaManager.callFromGame(new JsonObject().set("cmd", cmd).set("data", data).toString());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected List<JsonObject> callsOf(String cmd) {
        List<JsonObject> found = new ArrayList<>();
        for (int i = 0; i < cmds.size(); i++) {
            if (cmds.get(i).equals(cmd)) {
                found.add(datas.get(i));
            }
        }
        return found;
    }

    protected JsonObject last(String cmd) {
        List<JsonObject> found = callsOf(cmd);
        // Fails the test and shows the whole command log when no reply with that command was sent.
        assertTrue("no " + cmd + " in " + cmds, !found.isEmpty());
        return found.get(found.size() - 1);
    }

    /** Waits for an answer that a worker thread posts to the main thread. */
    protected JsonObject await(String cmd) throws InterruptedException {
        // Polls at most 200 times with 25 ms sleeps, about 5 s in all, idling the looper each time
        // so the worker's posted answer is delivered. If nothing arrives, last fails the test.
        for (int i = 0; i < 200 && callsOf(cmd).isEmpty(); i++) {
            Thread.sleep(25);
            idle();
        }
        return last(cmd);
    }
}
