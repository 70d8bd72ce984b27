/*
 * Stand-in for Oppo's game-center SDK: sign-in, billing and the exit dialog are outside services,
 * so this plays them locally. Sign-in signs in the local player that signIn names (the example or a
 * test); billing answers unpaid unless a test's own call says otherwise; the exit dialog confirms
 * unless a test's own call declines. Answers come on the main thread, as from the real service.
 */
package com.nearme.game.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.eclipsesource.json.JsonObject;
import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.GameExitCallback;
import com.nearme.game.sdk.callback.SinglePayCallback;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.common.model.biz.ReportUserGameInfoParam;
import com.nearme.game.sdk.common.model.biz.ReqUserInfoParam;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class GameCenterSDK {
    /** The time the player spends on the pay page before it answers. */
    public static final long PAY_PAGE_MILLIS = 5000;
    public static final int CODE_UNPAID = 1010;
    private static GameCenterSDK instance;
    private static String ssoid;
    private static String userName;
    private static int age;
    private static int verifyFailCode;
    private static int nextPayCode = CODE_UNPAID;
    private static boolean declineExit;
    private static final Set<String> paidOrders = new HashSet<>();
    private String token;
    private int leisureJumps;

    public static void init(String appSecret, Context context) {
        instance = new GameCenterSDK();
    }

    public static GameCenterSDK getInstance() {
        if (instance == null) {
            throw new IllegalStateException("GameCenterSDK.init was not called");
        }
        return instance;
    }

    /** Names the local player that the next login signs in; null signs nobody in. */
    public static void signIn(String playerSsoid, String playerName, int playerAge) {
        ssoid = playerSsoid;
        userName = playerName;
        age = playerAge;
    }

    /** A test's own call: verification fails with this code (0: it succeeds). */
    public static void setVerifyFailure(int code) {
        verifyFailCode = code;
    }

    /** A test's own call: the next payment answers with this code (0: paid). */
    public static void setNextPayResult(int code) {
        nextPayCode = code;
    }

    /** A test's own call: the order is paid. */
    public static void markPaid(String orderId) {
        paidOrders.add(orderId);
    }

    /** A test's own call: the player closes the exit dialog without leaving. */
    public static void setDeclineExit(boolean decline) {
        declineExit = decline;
    }

    public int getLeisureJumps() {
        return leisureJumps;
    }

    private static void post(Runnable runnable, long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delay);
    }

    public void doLogin(Activity activity, final ApiCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                if (ssoid == null) {
                    token = null;
                    callback.onFailure("no player signed in", 1001);
                } else {
                    token = UUID.randomUUID().toString();
                    callback.onSuccess("login success");
                }
            }
        }, 0);
    }

    public void doGetTokenAndSsoid(final ApiCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                if (token == null) {
                    callback.onFailure("not logged in", 1002);
                } else {
                    callback.onSuccess(new JsonObject().set("token", token).set("ssoid", ssoid).toString());
                }
            }
        }, 0);
    }

    public void doGetUserInfo(final ReqUserInfoParam param, final ApiCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                if (token == null || !token.equals(param.getToken()) || !ssoid.equals(param.getSsoid())) {
                    callback.onFailure("invalid token", 1003);
                } else {
                    callback.onSuccess(new JsonObject().set("ssoid", ssoid).set("userName", userName).toString());
                }
            }
        }, 0);
    }

    public void doGetVerifiedInfo(final ApiCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                if (verifyFailCode != 0) {
                    callback.onFailure("verification failed", verifyFailCode);
                } else {
                    callback.onSuccess(String.valueOf(age));
                }
            }
        }, 0);
    }

    public void doReportUserGameInfoData(ReportUserGameInfoParam param, final ApiCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                if (token == null) {
                    callback.onFailure("not logged in", 1002);
                } else {
                    callback.onSuccess("");
                }
            }
        }, 0);
    }

    public void doSinglePay(Activity activity, final PayInfo info, final SinglePayCallback callback) {
        final int code = nextPayCode;
        nextPayCode = CODE_UNPAID;
        post(new Runnable() {
            @Override
            public void run() {
                if (code == 0) {
                    paidOrders.add(info.getOrder());
                    callback.onSuccess("paid " + info.getAmount());
                } else {
                    callback.onFailure(code == 1004 ? "pay cancelled" : "unpaid", code);
                }
            }
        }, PAY_PAGE_MILLIS);
    }

    public void checkPayResult(final String orderId, final ApiCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                if (paidOrders.contains(orderId)) {
                    callback.onSuccess(orderId);
                } else {
                    callback.onFailure("unpaid", CODE_UNPAID);
                }
            }
        }, 0);
    }

    public void onExit(Activity activity, final GameExitCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!declineExit) {
                    callback.exitGame();
                }
            }
        }, 0);
    }

    public void jumpLeisureSubject() {
        leisureJumps++;
    }
}
