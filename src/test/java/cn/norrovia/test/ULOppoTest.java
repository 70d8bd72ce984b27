/*
 * Exercises the channel module through the bridge against GameCenterSDK, whose sign-in, pay
 * result, verify failure and exit choice each test sets first. The tests cover login and its
 * cache, user info, payment with its order cache and recovery, the exit dialog, verification
 * states, the leisure jump and getConfig. Events between modules are watched with record, and
 * replies to the game with the command log.
 */
package cn.norrovia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.eclipsesource.json.JsonObject;
import com.nearme.game.sdk.GameCenterSDK;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.ULVerifyState;
import cn.norrovia.utils.PrefsHelper;
import sdk.common.event.EventManager;

public class ULOppoTest extends ModuleTestBase {
    private final List<Object> events = new ArrayList<>();

    private void record(String event) {
        // A priority 0 listener that keeps each event's data, for events the modules send among
        // themselves rather than to the game.
        EventManager.getInstance().addListener(event, 0, e -> events.add(e.data));
    }

    private JsonObject login(boolean force) {
        request("/c/userLogin", new JsonObject().set("fromGame", true).set("force", force).set("userData", "L"));
        idle();
        return last("/c/userLoginResult");
    }

    private Map<String, ?> payCache() {
        // The pay-order cache is the prefs group payCacheInfo, with one entry per cached order.
        return PrefsHelper.getInstance().getAll(game, "payCacheInfo");
    }

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String dialogText() {
        return String.valueOf(org.robolectric.Shadows.shadowOf(latestDialog()).getMessage());
    }

    @Test
    public void autoLoginAtStartSignsInAndTellsTheModulesNotTheGame() {
        GameCenterSDK.signIn("p1", "Ann", 20);
        record("eventOnUserLoginCallback");
        startGame();
        idle();
        // The auto-login at start reaches the modules once through eventOnUserLoginCallback and
        // sets the verify state to succ. It sends no userLoginResult to the game.
        assertEquals(1, events.size());
        JsonObject result = (JsonObject) events.get(0);
        assertEquals("p1", result.get("loginData").asObject().getString("openId", ""));
        assertEquals("succ", ULVerifyState.getResult());
        assertTrue(callsOf("/c/userLoginResult").isEmpty());
    }

    @Test
    public void gameLoginIsAnsweredFromTheCacheUnlessForced() {
        GameCenterSDK.signIn("p1", "Ann", 20);
        startGame();
        idle();
        JsonObject answer = login(false);
        assertEquals(1, answer.getInt("code", 0));
        assertEquals("L", answer.getString("userData", ""));
        // A game login after start-up is answered from the cached login: code 1, the request's
        // userData, and gameId, channel and openId.
        assertEquals(new JsonObject().set("gameId", "10001").set("channel", "oppo").set("openId", "p1"), answer.get("loginData"));
        GameCenterSDK.signIn("p2", "Bob", 30);
        // p2 is now signed in, yet an unforced login still returns the cached p1; only a forced
        // login reaches p2.
        assertEquals("p1", login(false).get("loginData").asObject().getString("openId", ""));
        assertEquals("p2", login(true).get("loginData").asObject().getString("openId", ""));
    }

    @Test
    public void loginWhileOneRunsIsIgnored() {
        // Auto-login is off, so the game's request starts the only login. The forced request sent
        // before idling arrives while that login runs and is dropped.
        config().set("i_sdk_common_auto_login", 0);
        GameCenterSDK.signIn("p1", "Ann", 20);
        record("eventOnUserLoginCallback");
        startGame();
        request("/c/userLogin", new JsonObject().set("fromGame", true));
        request("/c/userLogin", new JsonObject().set("force", true));
        idle();
        assertEquals(1, events.size());
        assertEquals(1, callsOf("/c/userLoginResult").size());
    }

    @Test
    public void failedLoginToastsAndInForceModeOffersRetryOrExit() {
        // Force-login is on and nobody is signed in, so the start-up login fails with a toast and
        // a dialog. The dialog's positive button retries, which now succeeds as p1.
        config().set("i_sdk_common_force_login", 1);
        startGame();
        idle();
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
        GameCenterSDK.signIn("p1", "Ann", 20);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("p1", NorroViaManager.getOpenId());
        GameCenterSDK.signIn(null, null, 0);
        request("/c/userLogin", new JsonObject().set("force", true));
        idle();
        // After another failed login, the dialog's negative button exits, answering exitResult
        // with code 1.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, last("/c/exitResult").getInt("code", -1));
    }

    @Test
    public void userInfoIsRefusedBeforeLoginAndGivenAfter() {
        config().set("i_sdk_common_auto_login", 0);
        GameCenterSDK.signIn("p1", "Ann", 20);
        startGame();
        request("/c/getUserInfoMsg", new JsonObject().set("userData", "u"));
        // Before any login, the user info request is refused with code 0.
        assertEquals(0, last("/c/getUserInfoMsgResult").getInt("code", -1));
        login(false);
        request("/c/getUserInfoMsg", new JsonObject().set("userData", "u"));
        JsonObject answer = last("/c/getUserInfoMsgResult");
        assertEquals(1, answer.getInt("code", -1));
        assertEquals("u", answer.getString("userData", ""));
        // After login, the gender is sent as the string "0" and a missing avatar as an empty
        // string.
        assertEquals(new JsonObject().set("nickName", "Ann").set("gender", "0").set("avatarUrl", ""), answer.get("userInfo"));
    }

    @Test
    public void paidOrderIsCachedDuringPayAndClearedAfter() {
        startGame();
        // With pay result 0 the payment succeeds. The idle lets the pay page open with the order
        // cached, and the cached JSON holds the payId.
        GameCenterSDK.setNextPayResult(0);
        request("/c/pay", new JsonObject().set("payId", "2").set("userData", "u2"));
        idle();
        assertEquals(1, payCache().size());
        String cached = String.valueOf(payCache().values().iterator().next());
        assertEquals("2", JsonObject.readFrom(cached).getString("payId", ""));
        // Once the pay page time has passed, payResult has code 1, the userData and a non-empty
        // orderId, and the cache is empty again.
        idleFor(GameCenterSDK.PAY_PAGE_MILLIS);
        JsonObject result = last("/c/payResult");
        assertEquals(1, result.getInt("code", -1));
        assertEquals("u2", result.getString("userData", ""));
        assertFalse(result.getString("orderId", "").isEmpty());
        assertTrue(payCache().isEmpty());
    }

    @Test
    public void unpaidFailsAndCode1004Cancels() {
        record("eventOpenOppoPayCallBack");
        startGame();
        // With no pay result set, the payment fails with code 0 and one eventOpenOppoPayCallBack.
        // A result of 1004 answers code 2 and sends no further event.
        request("/c/pay", new JsonObject().set("payId", "1"));
        idleFor(GameCenterSDK.PAY_PAGE_MILLIS);
        assertEquals(0, last("/c/payResult").getInt("code", -1));
        assertEquals(1, events.size());
        GameCenterSDK.setNextPayResult(1004);
        request("/c/pay", new JsonObject().set("payId", "1"));
        idleFor(GameCenterSDK.PAY_PAGE_MILLIS);
        assertEquals(2, last("/c/payResult").getInt("code", -1));
        assertEquals(1, events.size());
        assertTrue(payCache().isEmpty());
    }

    @Test
    public void secondPayWhilePayingIsCancelledAndTheFirstKeepsItsParams() {
        startGame();
        GameCenterSDK.setNextPayResult(0);
        // The idle leaves the first pay page open, so the second request is cancelled at once with
        // code 2 and its own userData. The first payment later succeeds with its own userData.
        request("/c/pay", new JsonObject().set("payId", "1").set("userData", "first"));
        idle();
        request("/c/pay", new JsonObject().set("payId", "2").set("userData", "second"));
        idle();
        JsonObject cancel = last("/c/payResult");
        assertEquals(2, cancel.getInt("code", -1));
        assertEquals("second", cancel.getString("userData", ""));
        idleFor(GameCenterSDK.PAY_PAGE_MILLIS);
        JsonObject paid = last("/c/payResult");
        assertEquals(1, paid.getInt("code", -1));
        assertEquals("first", paid.getString("userData", ""));
    }

    @Test
    public void priceThatIsNoIntegerFailsWithNothingCached() {
        startGame();
        // A payId whose price is not an integer fails with code 0 before any order is cached.
        request("/c/pay", new JsonObject().set("payId", "unknown"));
        idle();
        assertEquals(0, last("/c/payResult").getInt("code", -1));
        assertTrue(payCache().isEmpty());
    }

    @Test
    public void cachedOrdersAreOfferedAfterLoginAndOnlyPaidOnesReissued() {
        // The Activity is built by hand so the cache can be seeded before NorroViaManager.init: A1
        // is paid, B2 is not, and C3 has an empty value.
        game = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        PrefsHelper prefs = PrefsHelper.getInstance();
        prefs.putString(game, "payCacheInfo", "A1", new JsonObject().set("payId", "1").set("userData", "ua").toString());
        prefs.putString(game, "payCacheInfo", "B2", new JsonObject().set("payId", "2").toString());
        prefs.putString(game, "payCacheInfo", "C3", "");
        GameCenterSDK.markPaid("A1");
        GameCenterSDK.signIn("p1", "Ann", 20);
        record("eventULAccountTask");
        listen();
        NorroViaManager.init(game);
        idle();
        // After login, one dialog lists A1 and B2 with their product names, and the empty C3 entry
        // is dropped from the cache.
        assertTrue(dialogText().contains("订单号【A1】\n商品名【60 gems】"));
        assertTrue(dialogText().contains("订单号【B2】\n商品名【300 gems】"));
        assertFalse(payCache().containsKey("C3"));
        // Accepting reissues only the paid A1: one prePayResult with its stored payId and
        // userData, and one eventULAccountTask with price "6.0". The unpaid B2 stays cached.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        JsonObject reissued = last("/c/prePayResult");
        assertEquals(1, callsOf("/c/prePayResult").size());
        assertEquals("ua", reissued.getString("userData", ""));
        assertEquals("1", reissued.getString("payId", ""));
        assertEquals(1, events.size());
        assertEquals("6.0", ((JsonObject) events.get(0)).getString("price", ""));
        assertEquals(1, payCache().size());
        assertTrue(payCache().containsKey("B2"));
    }

    @Test
    public void resumeWhilePayingShowsTheNoticeOnlyIfStillPaying() {
        startGame();
        idle();
        request("/c/pay", new JsonObject().set("payId", "1"));
        idle();
        // Resuming while the pay page is open shows, 3000 ms later, a notice naming the pending
        // product.
        NorroViaManager.onResume();
        idleFor(3000);
        assertTrue(dialogText().contains("检测到您当前有支付订单"));
        assertTrue(dialogText().contains("60 gems"));
        latestDialog().dismiss();
        ShadowAlertDialog.reset();
        // After the notice is dismissed and the shadow's record is reset, a second resume brings
        // no dialog within 3000 ms.
        NorroViaManager.onResume();
        idleFor(3000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void exitConfirmsAfterPausingSoundOrCancelsOnRegainedFocus() {
        startGame();
        JsonObject value = new JsonObject().set("userData", "bye");
        // Exit pauses the game's sound at once but confirms with code 1 only after 100 ms, echoing
        // the request under data. A later focus gain adds no second answer.
        request("/c/exit", value);
        idle();
        assertEquals(1, callsOf("/c/pauseSound").size());
        assertTrue(callsOf("/c/exitResult").isEmpty());
        idleFor(100);
        JsonObject confirm = last("/c/exitResult");
        assertEquals(1, confirm.getInt("code", -1));
        assertEquals(value, confirm.get("data"));
        NorroViaManager.onWindowFocusChanged(true);
        assertEquals(1, callsOf("/c/exitResult").size());
        // When the exit is declined, regaining focus answers code 0 with the same data.
        GameCenterSDK.setDeclineExit(true);
        request("/c/exit", value);
        idle();
        NorroViaManager.onWindowFocusChanged(true);
        JsonObject cancel = last("/c/exitResult");
        assertEquals(0, cancel.getInt("code", -1));
        assertEquals(value, cancel.get("data"));
    }

    @Test
    public void verificationCodesSetTheState() {
        GameCenterSDK.signIn("p1", "Ann", 20);
        // Verify failure 1012 leaves the state at skip; 1013 and 1099 on forced logins leave it at
        // fail.
        GameCenterSDK.setVerifyFailure(1012);
        startGame();
        idle();
        assertEquals("skip", ULVerifyState.getResult());
        GameCenterSDK.setVerifyFailure(1013);
        login(true);
        assertEquals("fail", ULVerifyState.getResult());
        GameCenterSDK.setVerifyFailure(1099);
        login(true);
        assertEquals("fail", ULVerifyState.getResult());
    }

    @Test
    public void leisureJumpByRequestAndByEvent() {
        startGame();
        request("/c/jumpLeisureSubject", new JsonObject());
        assertEquals(1, last("/c/jumpLeisureSubjectResult").getInt("code", -1));
        // The request and the event each trigger one leisure jump, hence 2.
        EventManager.getInstance().dispatch("eventJumpLeisureSubject", null);
        assertEquals(2, GameCenterSDK.getInstance().getLeisureJumps());
    }

    @Test
    public void configCarriesTheChannelEntriesAndItsPayInfo() {
        // Pay id 1 is overwritten with price "1" and id 7 is added with "700". The answer still
        // prices 1 at "600", keeps 7 at "700" and gives 2 at "3000".
        config().get("o_sdk_pay_info").asObject().set("1", new JsonObject().set("price", "1")).set("7", new JsonObject().set("price", "700"));
        startGame();
        request("/c/getConfig", new JsonObject());
        JsonObject answer = last("/c/getConfigResult");
        assertTrue(answer.getBoolean("isThirdExit", false));
        assertTrue(answer.getBoolean("isJumpLeisureEnabled", false));
        assertTrue(answer.getBoolean("isSupportOpenAppStore", false));
        assertEquals("com.heytap.market", answer.getString("app_market", ""));
        JsonObject payInfo = answer.get("payInfo").asObject();
        assertEquals("600", payInfo.get("1").asObject().getString("price", ""));
        assertEquals("700", payInfo.get("7").asObject().getString("price", ""));
        assertEquals("3000", payInfo.get("2").asObject().getString("price", ""));
    }
}
