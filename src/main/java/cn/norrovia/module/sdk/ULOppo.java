/*
 * Connects the game framework to GameCenterSDK for login, single payments, exit confirmation,
 * real-name verification and recovery of unconfirmed orders. Login is a chain: doLogin starts
 * verification, reporting and doGetTokenAndSsoid, whose success calls doGetUserInfo, which fills
 * userInfo and answers the game through an event and, when requested, a JSON-RPC call. Payments
 * are serialized by the paying flag; each accepted order is written to a preferences cache before
 * doSinglePay and removed on SDK success or failure, so entries left behind are offered for
 * reissue after the next login. Exit shows the SDK exit UI, confirms through a 100 ms scheduled
 * task, and reports a cancel when focus returns first. Nearly all state is static and shared by
 * every instance.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import cn.norrovia.base.ULConfig;
import cn.norrovia.base.ULLog;
import cn.norrovia.base.ULModuleBaseSdk;
import cn.norrovia.base.NorroVia;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.ULVerifyState;
import cn.norrovia.utils.DialogHelper;
import cn.norrovia.utils.PrefsHelper;
import cn.norrovia.utils.ULTool;
import cn.norrovia.utils.timer.core.TaskCallback;
import cn.norrovia.utils.timer.core.TaskScheduler;
import cn.norrovia.utils.timer.task.BaseTask;
import cn.norrovia.utils.timer.task.TimedTask;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.nearme.game.sdk.GameCenterSDK;
import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.SinglePayCallback;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.common.model.biz.ReportUserGameInfoParam;
import com.nearme.game.sdk.common.model.biz.ReqUserInfoParam;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import sdk.common.event.Event;
import sdk.common.event.EventManager;
import sdk.common.user.UserInfo;

public class ULOppo extends ULModuleBaseSdk {
    private static final String TAG = "ULOppo";
    /**
     * Filled by getTokenAndSsoid and read by getUserInfo, which must run after it. Unlike the
     * other state this is per instance.
     */
    private Credentials credentials = new Credentials();
    /**
     * Blocks overlapping login() calls; cleared by getUserInfo success or by any onFailure in the
     * login chain.
     */
    private static boolean loggingIn;
    /**
     * Static, so GameCenterSDK.init runs at most once per process, whichever of onInitModule or a
     * login event calls initSdk first.
     */
    private static boolean sdkInited;
    /**
     * Order number of the payment in flight, or "" once the SDK has answered; onResume treats a
     * non-empty value as an open order.
     */
    private static String orderId = "";
    /**
     * Null until the first successful doGetUserInfo; once set, a non-forced login request is
     * answered from it without calling the SDK.
     */
    private static UserInfo userInfo;
    private static JsonObject loginParams;
    /**
     * Set when any login request carried fromGame true and held until notifyLoginSuccess sends the
     * matching /c/userLoginResult.
     */
    private static boolean pendingLoginResult;
    private static boolean autoLogin = true;
    /**
     * Preferences group whose keys are order numbers and whose values are the pay params JSON of
     * each order not yet settled.
     */
    private static final String PAY_CACHE_INFO_KEY = "payCacheInfo";
    private static boolean paying;
    /**
     * Params of the accepted payment; every SDK pay callback reports with these, not with the
     * params of a rejected concurrent request.
     */
    private static JsonObject payParams;
    /**
     * Set by exit and cleared by either the delayed confirm or the next focus gain, so only one of
     * exitConfirm and exitCancel is sent per exit.
     */
    private static boolean exitPending;
    private static JsonValue pendingExitValue;

    /**
     * Config key whose JSON object maps each payId to product data such as proName; fillConfig and
     * queryPendingOrders read it.
     */
    @Override
    public String getPayInfoKey() {
        return "o_sdk_pay_oppo_pay_info";
    }

    @Override
    public SortLevel getSortLevel() {
        System.out.println("ULOppo getSortLevel");
        return SortLevel.levelThird;
    }

    @Override
    public void onExitResult(ExitAction action) {
    }

    /**
     * Reads every cached order, drops entries with empty values, and shows a single confirm dialog
     * listing order number and product name for the rest. Confirming calls checkPayResult for each
     * listed order; only a success reports /c/prePayResult, dispatches an account-task event and
     * deletes the cache entry, so orders whose check fails stay cached and are listed again after
     * the next login.
     */
    private void queryPendingOrders() {
        ULLog.info(TAG, "查询订单");
        Map<String, String> orders = loadPayCache(NorroViaManager.getActivity());
        Iterator<Map.Entry<String, String>> it = orders.entrySet().iterator();
        final List<Map<String, String>> unConfirmOrders = new ArrayList<Map<String, String>>();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String cpOrderNumber = entry.getKey();
            String payParamStr = entry.getValue();
            ULLog.info(TAG, "cpOrderNumber:" + cpOrderNumber);
            ULLog.info(TAG, "payParamStr:" + payParamStr);
            // An empty value means no pay params survive for this order, so it cannot be reissued
            // and is deleted at once.
            if (payParamStr == null || payParamStr.equals("")) {
                ULLog.info(TAG, cpOrderNumber + "订单已消失，清除");
                removePayCache(NorroViaManager.getActivity(), cpOrderNumber);
            } else {
                JsonObject payJson = JsonObject.readFrom(payParamStr);
                String payId = ULTool.getString(payJson, "payId", "");
                String userData = ULTool.getString(payJson, "userData", "");
                JsonObject payInfo = ULTool.getJsonObject(getConfigJson(getPayInfoKey()), payId, null);
                String proName = ULTool.getString(payInfo, "proName", "");
                Map<String, String> infoMap = new HashMap<String, String>();
                infoMap.put("cpOrderNumber", cpOrderNumber);
                infoMap.put("payParamStr", payParamStr);
                infoMap.put("userData", userData);
                infoMap.put("proName", proName);
                unConfirmOrders.add(infoMap);
            }
        }
        // No dialog appears when no order has usable params.
        if (unConfirmOrders.size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("检测到您有如下订单未处理，点击“确定”将为您处理。\n");
            for (Map<String, String> infoMap : unConfirmOrders) {
                sb.append(String.format("订单号【%s】\n商品名【%s】\n", infoMap.get("cpOrderNumber"), infoMap.get("proName")));
            }
            DialogHelper.getInstance().showConfirmDialog(NorroViaManager.getActivity(), sb.toString(), "确定", new DialogHelper.ClickListener() {
                @Override
                public void onClick(View v) {
                    for (Map<String, String> infoMap : unConfirmOrders) {
                        final String cpOrderNumber = infoMap.get("cpOrderNumber");
                        String payParamStr = infoMap.get("payParamStr");
                        String proName = infoMap.get("proName");
                        final String userData = infoMap.get("userData");
                        try {
                            JsonObject payJson = JsonObject.readFrom(payParamStr);
                            final String payId = ULTool.getString(payJson, "payId", "");

                            final JsonObject payInfo = ULTool.getJsonObject(getPayInfo(), payId, null);
                            // Each order is checked with its own asynchronous callback, so results
                            // for several orders arrive independently and in any order.
                            GameCenterSDK.getInstance().checkPayResult(cpOrderNumber, new ApiCallback() {
                                @Override
                                public void onSuccess(String msg) {
                                    ULLog.info(TAG, "checkPayResult:onSuccess:" + msg);
                                    //补发成功
                                    float price = Float.parseFloat(ULTool.getString(payInfo, "price", "0")) / 100;
                                    JsonObject prePayResultParams = new JsonObject();
                                    prePayResultParams.add("userData", userData);
                                    prePayResultParams.add("payId", payId);
                                    prePayResultParams.add("code", 1);
                                    prePayResultParams.add("msg", "补发成功");
                                    ULLog.info(TAG, "补发成功");
                                    NorroViaManager.JsonRpcCall("/c/prePayResult", prePayResultParams);
                                    EventManager.getInstance().dispatch("eventULAccountTask", ULTool.buildAccountTaskData(String.valueOf(2), "ULOppo", "", String.valueOf(price), "success", payId, "", cpOrderNumber));
                                    // Removing the entry only here keeps orders whose check fails
                                    // listed for the next query.
                                    removePayCache(NorroViaManager.getActivity(), cpOrderNumber);
                                }

                                @Override
                                public void onFailure(String msg, int code) {
                                    // Nothing else happens on failure, so the order remains in the
                                    // cache.
                                    ULLog.info(TAG, String.format("checkPayResult:onFailure:code=%d;msg=%s", code, msg));
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Unchecked cast of every entry in the PAY_CACHE_INFO_KEY group, keyed by order number with
     * the pay params JSON as value.
     */
    private Map<String, String> loadPayCache(Activity activity) {
        Map<String, String> map = (Map<String, String>) PrefsHelper.getInstance().getAll(activity, PAY_CACHE_INFO_KEY);
        return map;
    }

    /**
     * Returns "" when the order has no cache entry.
     */
    private String getPayCacheItem(Activity activity, String orderId) {
        //K--orderId(cpOrderNumber),V--支付参数json
        String itemPayId = PrefsHelper.getInstance().getString(activity, PAY_CACHE_INFO_KEY, orderId, "");
        return itemPayId;
    }

    /**
     * Cancelling any earlier "delayExit1" task first means repeated exit callbacks within the
     * delay lead to one confirm only. The task clears exitPending before confirming so a later
     * focus gain does not also report exitCancel, and it cancels itself by name once it has run.
     */
    final void delayExit(final JsonValue jsonValue) {
        TaskScheduler.getInstance().cancel("delayExit1");
        // 100ms后确认退出
        TimedTask task = new TimedTask("delayExit1", new Date(System.currentTimeMillis() + 100), new TaskCallback() {
            @Override
            public void onRun(BaseTask runningTask) {
                exitPending = false;
                notifyExit(ExitAction.exitConfirm, jsonValue);
                TaskScheduler.getInstance().cancel(runningTask.getName());
            }
        });
        TaskScheduler.getInstance().schedule(task);
    }

    /**
     * Holds the token and ssoid returned by doGetTokenAndSsoid until doGetUserInfo consumes them.
     */
    class Credentials {
        private String token;
        private String ssoid;

        public Credentials() {
        }

        public Credentials(String token, String ssoid) {
            this.token = token;
            this.ssoid = ssoid;
        }

        public String getSsoid() {
            return ssoid;
        }

        public String getToken() {
            return token;
        }

        public void setSsoid(String ssoid) {
            this.ssoid = ssoid;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }

    /**
     * Final step of the login chain, using the credentials stored just before. On success the
     * ssoid becomes the user id, the nickname comes from userName, gender is fixed at 0 and the
     * avatar at "", then loggingIn is cleared and the game is notified.
     */
    private void getUserInfo() {
        GameCenterSDK.getInstance().doGetUserInfo(
                new ReqUserInfoParam(credentials.getToken(), credentials.getSsoid()),
                new ApiCallback() {
                    @Override
                    public void onSuccess(String msg) {
                        ULLog.info(TAG, "getUserInfo----onSuccess: " + msg);
                        try {
                            JsonObject params = JsonObject.readFrom(msg);
                            String uid = ULTool.getString(params, "ssoid", "");
                            String userName = ULTool.getString(params, "userName", "");
                            // The existing object is updated in place rather than replaced.
                            if (userInfo == null) {
                                userInfo = new UserInfo();
                            }
                            userInfo.setUserId(uid);
                            userInfo.setNickName(userName);
                            userInfo.setGender(0);
                            userInfo.setAvatarUrl("");
                            loggingIn = false;
                            notifyLoginSuccess();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(String msg, int code) {
                        ULLog.info(TAG, "getUserInfo----onFailure: msg = " + msg + "; code = " + code);
                        loggingIn = false;
                    }
                }
        );
    }

    /**
     * The ssoid is stored as the open id before getUserInfo runs, because notifyLoginSuccess reads
     * it back through NorroViaManager.getOpenId.
     */
    private void getTokenAndSsoid() {
        GameCenterSDK.getInstance().doGetTokenAndSsoid(new ApiCallback() {
            @Override
            public void onSuccess(String msg) {
                ULLog.info(TAG, "getUserTokenAndSsoid----onSuccess");
                JsonObject params = JsonObject.readFrom(msg);
                String token = ULTool.getString(params, "token", "");
                String ssoid = ULTool.getString(params, "ssoid", "");
                NorroViaManager.setOpenId(ssoid);
                credentials.setToken(token);
                credentials.setSsoid(ssoid);
                getUserInfo();
            }

            @Override
            public void onFailure(String msg, int code) {
                ULLog.info(TAG, "getUserTokenAndSsoid----onFailure: msg = " + msg + "; code = " + code);
                loggingIn = false;
            }
        });
    }

    /**
     * Success always records "succ"; the body is parsed as an age only for logging, so an
     * unparsable body changes nothing. On failure the SDK message is toasted and code 1012 records
     * "skip", 1013 records "fail".
     */
    private void queryVerifiedInfo() {
        GameCenterSDK.getInstance().doGetVerifiedInfo(new ApiCallback() {

            @Override
            public void onFailure(String resultMsg, int resultCode) {
                ULLog.info(TAG, "getVerifiedInfo----onFailure: msg = " + resultMsg + "; code = " + resultCode);
                ULTool.showToast(NorroViaManager.getActivity(), resultMsg);
                String status = null;
                switch (resultCode) {
                    case 1012:
                        status = "skip";
                        break;
                    case 1013:
                        status = "fail";
                        break;
                    default:
                        break;
                }
                // Any other failure code leaves the verify state as it was.
                if (null == status) {
                    return;
                }
                ULVerifyState.setResult(status);
            }

            @Override
            public void onSuccess(String result) {
                ULVerifyState.setResult("succ");
                try {
                    int age = Integer.parseInt(result);
                    ULLog.info(TAG, "getVerifiedInfo----age:" + age);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public String syncCall(String jsonParam) {
        return null;
    }

    /**
     * All checks run inside a main-looper post, so the paying test and set happen on one thread
     * and two queued requests cannot both pass it; Toast also needs a looper thread.
     */
    @Override
    protected void pay(final PayOrder request, final boolean isFromH5Pay) {

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                JsonObject requestParams = ULTool.toJsonObject(request.getPayParams(), null);
                // A second request while one is in flight is answered payCancel with its own
                // params, leaving payParams and orderId of the first untouched.
                if (paying) {
                    Toast.makeText(NorroViaManager.getActivity(), "已有支付请求进行中", Toast.LENGTH_SHORT).show();
                    notifyPay(PayResult.payCancel, requestParams, isFromH5Pay);
                } else {
                    // Only the accepted request replaces the params that the payment in flight reports.
                    payParams = requestParams;
                    paying = true;
                    String productName = request.getProductName();
                    int price = 0;
                    orderId = request.getOrderId();
                    try {
                        // The price must parse as an int; for "abc" the request fails with a
                        // toast, paying is reset and nothing is cached.
                        price = Integer.parseInt(request.getPrice());
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifyPay(PayResult.payFailed, payParams, isFromH5Pay);
                        ULTool.showToast(NorroViaManager.getActivity(), "获取商品价格错误");
                        paying = false;
                        return;
                    }

                    // Writing the cache before doSinglePay keeps the order recoverable by
                    // queryPendingOrders if the app stops before any callback arrives.
                    savePayCache(NorroViaManager.getActivity(), orderId, payParams.toString());
                    ULLog.info(TAG, "orderId:" + orderId);
                    PayInfo info = new PayInfo(orderId, "single", price);
                    info.setProductDesc(productName);
                    info.setProductName(productName);
                    info.setShowCpSmsChannel(false);
                    info.setUseCachedChannel(true);
                    GameCenterSDK.getInstance().doSinglePay(NorroViaManager.getActivity(), info, new SinglePayCallback() {
                        @Override
                        public void onSuccess(String resultMsg) {
                            ULLog.info(TAG, "doSinglePay:onSuccess:" + resultMsg);
                            paying = false;
                            // The order is reported before orderId is reset, since
                            // notifyPayWithOrder and removePayCache both need its current value.
                            notifyPayWithOrder(PayResult.paySuccess, payParams, "", orderId, isFromH5Pay);
                            Toast.makeText(NorroViaManager.getActivity(), "支付成功", Toast.LENGTH_SHORT).show();
                            removePayCache(NorroViaManager.getActivity(), orderId);
                            orderId = "";
                        }

                        @Override
                        public void onFailure(String resultMsg, int resultCode) {
                            ULLog.info(TAG, String.format("doSinglePay:onFailure:code=%d;msg=%s", resultCode, resultMsg));
                            paying = false;
                            // Code 1004 is reported as payCancel; every other code is payFailed
                            // and also dispatches the SDK message as an event. Both paths clear
                            // the cache entry.
                            if (1004 != resultCode) {
                                notifyPayWithOrder(PayResult.payFailed, payParams, "", orderId, isFromH5Pay);
                                EventManager.getInstance().dispatch("eventOpenOppoPayCallBack", resultMsg);
                            } else {
                                notifyPayWithOrder(PayResult.payCancel, payParams, "", orderId, isFromH5Pay);
                            }
                            removePayCache(NorroViaManager.getActivity(), orderId);
                            orderId = "";
                        }

                        @Override
                        public void onCallCarrierPay(PayInfo info, boolean isOnCall) {
                            paying = false;
                            orderId = "";
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onPayResult(PayResult payState) {
    }

    /**
     * Echoes the caller's userData with code 1 and loginData holding game id, channel and open id.
     * The event is always dispatched; the JSON-RPC reply is sent only when a fromGame request is
     * waiting, and clearing the flag first limits it to one reply per wait.
     */
    private void notifyLoginSuccess() {
        String userData = ULTool.getString(loginParams, "userData", "");
        JsonObject result = new JsonObject();
        result.set("userData", userData);
        result.set("code", 1);
        result.set("msg", "登录成功");
        JsonObject loginData = new JsonObject();
        loginData.set("gameId", ULConfig.getGameId());
        loginData.set("channel", "oppo");
        loginData.set("openId", NorroViaManager.getOpenId());
        result.set("loginData", loginData);
        EventManager.getInstance().dispatch("eventOnUserLoginCallback", result);
        if (pendingLoginResult) {
            pendingLoginResult = false;
            NorroViaManager.JsonRpcCall("/c/userLoginResult", result);
        }
    }

    /**
     * Sends fixed placeholder values and only logs the outcome; the login chain does not depend on
     * it.
     */
    private void reportUserGameInfo() {
        GameCenterSDK.getInstance().doReportUserGameInfoData(
                new ReportUserGameInfoParam(
                        "default",
                        "default",
                        0,
                        "default",
                        "default",
                        "default",
                        null
                ), new ApiCallback() {
            @Override
            public void onSuccess(String msg) {
                ULLog.info(TAG, "onPostGameUserInfo----onSuccess");
            }

            @Override
            public void onFailure(String errMsg, int statusCode) {
                ULLog.info(TAG, "onPostGameUserInfo----onFailure: msg = " + errMsg + "; code = " + statusCode);
            }
        });
    }

    /**
     * A second call while loggingIn is set only logs, so the first chain's result answers both
     * requests.
     */
    private void login() {
        if (loggingIn) {
            ULLog.info(TAG, "login:登录中...");
            return;
        } else {
            loggingIn = true;
        }
        /**
         * 调用SDK登录接口
         * **/
        GameCenterSDK.getInstance().doLogin(NorroViaManager.getActivity(), new ApiCallback() {
            @Override
            public void onSuccess(String s) {

                ULLog.info(TAG, "login----onSuccess:" + s);
                ULLog.info(TAG, "onInitModule");
                // These three calls start in parallel; only the token and user-info chain ends the
                // login, the others just update verify state or log.
                queryVerifiedInfo();
                reportUserGameInfo();
                getTokenAndSsoid();
                NorroViaManager.getActivity().onWindowFocusChanged(true);
                //登录后可以立即查询订单
                queryPendingOrders();
            }

            @Override
            public void onFailure(String errMsg, int statusCode) {
                ULLog.info(TAG, "login----onFailure: msg = " + errMsg + "; code = " + statusCode);
                loggingIn = false;
                ULTool.showToast(NorroViaManager.getActivity(), "登录失败");
                NorroViaManager.getActivity().onWindowFocusChanged(true);
                // With forced login the dialog offers retry, which re-enters login() now that
                // loggingIn is cleared, or exit confirmed with a null value.
                if (ULModuleBaseSdk.isForceLogin()) {
                    ULModuleBaseSdk.showLoginFailedDialog(NorroViaManager.getActivity(), new DialogHelper.ClickListener() {
                        @Override
                        public void onClick(View v) {
                            login();
                        }
                    }, new DialogHelper.ClickListener() {
                        @Override
                        public void onClick(View v) {
                            notifyExit(ExitAction.exitConfirm, null);
                        }
                    });
                }
            }
        });
    }

    /**
     * The value and exitPending are stored before the post so onWindowFocusChanged can report
     * exitCancel with the same value if focus returns before the SDK confirms.
     */
    @Override
    public void exit(final JsonValue jsonValue) {
        pendingExitValue = jsonValue;
        exitPending = true;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new ExitRunnable(this, jsonValue));
    }

    /**
     * Sets the exit and app-store flags and combines the configured pay info with any payInfo
     * already present: merged when present, copied in when absent, untouched when neither exists.
     */
    @Override
    public JsonObject fillConfig(JsonObject jsonObject) {
        jsonObject.set("isThirdExit", true);
        JsonObject payInfo = ULTool.getJsonObject(jsonObject, "payInfo", null);
        if (payInfo != null) {
            payInfo = ULTool.mergeJsonObject(payInfo, getConfigJson(getPayInfoKey()), false);
            jsonObject.set("payInfo", payInfo);
        } else if (getConfigJson(getPayInfoKey()) != null) {
            payInfo = getConfigJson(getPayInfoKey());
            jsonObject.set("payInfo", payInfo);
        }
        // The leisure entry defaults to disabled: a missing key reads as "0" and gives false,
        // while "1" gives true.
        jsonObject.set("isJumpLeisureEnabled", !"0".equals(ULTool.getConfigString("i_sdk_oppo_leisure_enabled", "0")));
        jsonObject.set("app_market", "com.heytap.market");
        jsonObject.set("isSupportOpenAppStore", true);
        return null;
    }

    @Override
    public void onDisposeModule() {
        ULLog.debug(TAG, "onDisposeModule");
    }

    @Override
    public void setGameData(JsonValue jsonValue) {
    }

    /**
     * Only "/c/jumpLeisureSubject" is handled; it reports code 1 right after the jump call without
     * waiting for any SDK result. Other commands do nothing.
     */
    @Override
    public String asyncCall(String jsonParam) {
        JsonObject jsonObject = JsonObject.readFrom(jsonParam);
        String cmd = jsonObject.get("cmd").asString();
        switch (cmd) {
            case "/c/jumpLeisureSubject":
                GameCenterSDK.getInstance().jumpLeisureSubject();
                JsonObject result = new JsonObject();
                result.add("code", 1);
                result.add("msg", "success");
                NorroViaManager.JsonRpcCall("/c/jumpLeisureSubjectResult", result);
                break;
        }
        return null;
    }

    private void registerEvents() {
        // Both pay events route to openPay, and each handled event is consumed.
        EventManager.getInstance().addListener("eventShowChannelPay", -1, new Event.Listener() {
            @Override
            public void onEvent(Event event) {
                event.consume();
                openPay((JsonValue) event.data);
            }
        });
        EventManager.getInstance().addListener("eventOpenOppoPay", -1, new Event.Listener() {
            @Override
            public void onEvent(Event event) {
                event.consume();
                openPay((JsonValue) event.data);
            }
        });
        EventManager.getInstance().addListener("eventHasThirdExit", -1, new Event.Listener() {
            @Override
            public void onEvent(Event event) {
            }
        });
        EventManager.getInstance().addListener("eventSetVersion", -1, new Event.Listener() {
            @Override
            public void onEvent(Event event) {
            }
        });
        // Jumps directly without sending the /c/jumpLeisureSubjectResult reply that asyncCall
        // sends.
        EventManager.getInstance().addListener("eventJumpLeisureSubject", -1, new Event.Listener() {
            @Override
            public void onEvent(Event event) {
                event.consume();
                GameCenterSDK.getInstance().jumpLeisureSubject();
            }
        });
        EventManager.getInstance().addListener("eventOnUserLogin", -1, new Event.Listener() {
            @Override
            public void onEvent(Event event) {
                event.consume();
                // Each request replaces loginParams, so the userData echoed in the reply is that
                // of the latest request.
                loginParams = (JsonObject) event.data;
                // OR keeps the flag once set, so a later request without fromGame does not cancel
                // a reply the game is waiting for.
                pendingLoginResult = pendingLoginResult || ULTool.getBoolean(loginParams, "fromGame", false);
                boolean force = ULTool.getBoolean(loginParams, "force", false);
                // Needed here because with auto login disabled onInitModule never initializes the
                // SDK.
                initSdk();
                // A non-forced request with a known user is answered at once; force always runs
                // the SDK login.
                if (!force && userInfo != null) {
                    notifyLoginSuccess();
                } else {
                    login();
                }
            }
        });
        EventManager.getInstance().addListener("eventGetUserInfoMsg", -1, new Event.Listener() {
            @Override
            public void onEvent(Event event) {
                event.consume();
                // Replies code 1 with nickname, gender as a string and avatar when a user is
                // known, otherwise code 0; userData is echoed either way.
                String userData = ULTool.getString(ULTool.toJsonObject((JsonValue) event.data, null), "userData", "");
                JsonObject result = new JsonObject();
                result.set("userData", userData);
                if (userInfo != null) {
                    result.set("code", 1);
                    result.set("msg", "oppo用户授权成功");
                    JsonObject info = new JsonObject();
                    info.set("nickName", userInfo.getNickName());
                    info.set("gender", String.valueOf(userInfo.getGender()));
                    info.set("avatarUrl", userInfo.getAvatarUrl());
                    result.set("userInfo", info);
                } else {
                    result.set("code", 0);
                    result.set("msg", "oppo用户授权失败");
                }
                NorroViaManager.JsonRpcCall("/c/getUserInfoMsgResult", result);
            }
        });
    }

    @Override
    public void onInitModule() {
        ULLog.info(TAG, "onInitModule");
        // Listeners are registered here, before any login, so login and pay events are handled
        // from the start.
        moduleManager.setPayListener(payListener);
        moduleManager.setExitListener(exitListener);
        ULVerifyState.init();
        registerEvents();
        // Config value 1, also the default, logs in at startup; any other value waits for
        // eventOnUserLogin.
        autoLogin = ULTool.getConfigInt("i_sdk_common_auto_login", 1) == 1;
        if (autoLogin) {
            initSdk();
            login();
        }
    }

    private void initSdk() {
        if (sdkInited) {
            return;
        }
        // The app secret is read from config and passed to GameCenterSDK.init together with the
        // current activity.
        String appSecret = ULTool.getString(ULTool.getConfig(), "s_sdk_pay_oppo_app_secret", "000000");
        GameCenterSDK.init(appSecret, NorroViaManager.getActivity());
        sdkInited = true;
    }

    /**
     * Carries the owner and the exit value to ExitCallback, which uses them to call delayExit; run
     * is posted to the main looper by exit.
     */
    class ExitRunnable implements Runnable {
        ULOppo owner;
        JsonValue value;

        ExitRunnable(ULOppo owner, JsonValue value) {
            this.owner = owner;
            this.value = value;
        }

        @Override
        public void run() {
            GameCenterSDK.getInstance().onExit(NorroViaManager.getActivity(), new ExitCallback(this));
        }
    }

    /**
     * The parameter named payId receives the whole pay params JSON string from pay, stored under
     * the order number.
     */
    private void savePayCache(Activity activity, String orderId, String payId) {
        PrefsHelper.getInstance()
                .putString(activity, PAY_CACHE_INFO_KEY, orderId, payId);
    }

    private void removePayCache(Activity activity, String orderId) {
        PrefsHelper.getInstance().remove(activity, PAY_CACHE_INFO_KEY, orderId);

    }

    /**
     * When focus returns while an exit is still pending, the exit is reported as cancelled and the
     * flag cleared so it is reported only once.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && exitPending) {
            exitPending = false;
            notifyExit(ExitAction.exitCancel, pendingExitValue);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The 3000 ms delay gives the SDK callback time to arrive; paying and orderId are checked
        // again inside the delayed task, so a payment settled meanwhile shows no dialog.
        if (paying) {
            NorroVia.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (paying && !TextUtils.isEmpty(orderId)) {
                        String payId = ULTool.getString(payParams, "payId", "");
                        JsonObject payInfo = ULTool.getJsonObject(getPayInfo(), payId, null);
                        String proName = ULTool.getString(payInfo, "proName", "");
                        String beginMsg = "检测到您当前有支付订单：\n【订单号】%s，\n【商品名】%s，未及时到账。到账可能会有延迟，您可以再等待一段时间。若仍未到账，为避免数据冲突，我们将在您重启后进行订单补发。若已到账请忽略。";
                        String msg = String.format(beginMsg, orderId, proName);
                        DialogHelper.getInstance().showConfirmDialog(NorroViaManager.getActivity(), msg, "确定", null);
                    }

                }
            }, 3000);
        }
    }
}
