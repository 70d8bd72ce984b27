/*
 * Shared base for one store's module: it turns the game's pay and exit requests into PayOrder and
 * exit calls and reads the pay table from the config. It sends the game /c/payResult and
 * /c/exitResult before telling the subclass the outcome. Subclasses supply the store calls and the
 * config key of their pay table; getConfig entries go through fillConfig, and unrouted requests go
 * to asyncCall.
 */
package cn.norrovia.base;

import android.app.Activity;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import cn.norrovia.utils.DialogHelper;
import cn.norrovia.utils.ULTool;

/**
 * Base of a channel SDK module: login, pay and exit for one store. It answers the game's pay and
 * exit results and carries the pay info of the channel's config.
 */
public abstract class ULModuleBaseSdk extends ULModuleBase {
    protected ULModuleManager moduleManager = ULModuleManager.getInstance();
    /**
     * The manager calls this listener, and exitListener, only after a subclass hands it over with
     * setPayListener or setExitListener; until then /c/pay and /c/exit are dropped.
     */
    protected ULModuleManager.PayListener payListener = new ULModuleManager.PayListener() {
        @Override
        public void onPay(JsonValue payParams) {
            openPay(payParams);
        }
    };
    protected ULModuleManager.ExitListener exitListener = new ULModuleManager.ExitListener() {
        @Override
        public void onExit(JsonValue exitParams) {
            exit(exitParams);
        }
    };

    public enum SortLevel {levelThird}

    public enum ExitAction {exitConfirm, exitCancel}

    /**
     * code is the number sent to the game in /c/payResult, and msg is the text used when no
     * message is given.
     */
    public enum PayResult {
        paySuccess(1, "支付成功"), payFailed(0, "支付失败"), payCancel(2, "支付取消");

        final int code;
        final String msg;

        PayResult(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }
    }

    /**
     * One payment: the game's pay params, with price (in fen) and product name from the pay info
     * entry of its payId, and a new order id.
     */
    public static class PayOrder {
        /**
         * Shared by all orders and changed only inside the synchronized nextOrderId, so two orders
         * in the same millisecond still get different ids.
         */
        private static int sequence;
        private final JsonValue payParams;
        private final String price;
        private final String productName;
        private final String orderId;

        public PayOrder(JsonValue payParams, JsonObject payInfo) {
            this.payParams = payParams;
            // The payId from the game's params is the key into the pay table; that entry's price
            // and proName are read, with "" passed as the default.
            String payId = ULTool.getString(ULTool.toJsonObject(payParams, null), "payId", "");
            JsonObject item = ULTool.getJsonObject(payInfo, payId, null);
            price = ULTool.getString(item, "price", "");
            productName = ULTool.getString(item, "proName", "");
            orderId = nextOrderId();
        }

        private static synchronized String nextOrderId() {
            sequence++;
            // The parts are joined with no separator: gameId "g1", time 1000 and the third order
            // give "g110003". The sequence starts again in each process.
            return ULConfig.getGameId() + System.currentTimeMillis() + sequence;
        }

        public JsonValue getPayParams() {
            return payParams;
        }

        public String getPrice() {
            return price;
        }

        public String getProductName() {
            return productName;
        }

        public String getOrderId() {
            return orderId;
        }
    }

    public abstract String getPayInfoKey();

    public abstract SortLevel getSortLevel();

    public abstract void onExitResult(ExitAction action);

    public abstract String syncCall(String jsonParam);

    public abstract String asyncCall(String jsonParam);

    protected abstract void pay(PayOrder request, boolean isFromH5Pay);

    public abstract void onPayResult(PayResult payState);

    /**
     * Adds the channel's entries to the /c/getConfig answer in place.
     */
    public abstract JsonObject fillConfig(JsonObject jsonObject);

    public abstract void onDisposeModule();

    public abstract void setGameData(JsonValue jsonValue);

    public abstract void exit(JsonValue jsonValue);

    @Override
    public JsonObject getModuleInfo(JsonObject request) {
        // The request object is filled in place and null is returned; ULModuleManager ignores the
        // return value.
        fillConfig(request);
        return null;
    }

    @Override
    public String getValue(String key) {
        return null;
    }

    @Override
    public void onDestroy() {
        onDisposeModule();
    }

    @Override
    public String onJsonRpcCall(String requestJsonString) {
        // Whatever asyncCall returns is passed back, but ULModuleManager does not use it.
        return asyncCall(requestJsonString);
    }

    public JsonObject getConfigJson(String key) {
        // null is passed as the default for a key that has no object in the config.
        return ULTool.getConfigObject(key, null);
    }

    public JsonObject getPayInfo() {
        return getConfigJson(getPayInfoKey());
    }

    protected void openPay(JsonValue payParams) {
        // Every pay request makes a new PayOrder, and so a new order id, even for the same payId,
        // and marks it as not coming from H5.
        pay(new PayOrder(payParams, getPayInfo()), false);
    }

    protected void notifyPay(PayResult result, JsonObject payParams, boolean isFromH5Pay) {
        notifyPayWithOrder(result, payParams, "", "", isFromH5Pay);
    }

    /**
     * Sends /c/payResult with the game's payId and userData; msg "" takes the result's own text.
     */
    protected void notifyPayWithOrder(PayResult result, JsonObject payParams, String msg, String orderId, boolean isFromH5Pay) {
        JsonObject answer = new JsonObject();
        answer.set("code", result.code);
        // A null or empty msg falls back to the result's own text, and a null orderId is sent as
        // ""; notifyPay calls this with both empty.
        answer.set("msg", msg == null || msg.isEmpty() ? result.msg : msg);
        answer.set("payId", ULTool.getString(payParams, "payId", ""));
        answer.set("userData", ULTool.getString(payParams, "userData", ""));
        answer.set("orderId", orderId == null ? "" : orderId);
        answer.set("isFromH5Pay", isFromH5Pay);
        // The game is told first, and the subclass's onPayResult runs after.
        NorroViaManager.JsonRpcCall("/c/payResult", answer);
        onPayResult(result);
    }

    /**
     * Sends /c/exitResult: code 1 for a confirmed exit, 0 for a cancelled one, with the game's value.
     */
    protected void notifyExit(ExitAction action, JsonValue value) {
        JsonObject answer = new JsonObject();
        answer.set("code", action == ExitAction.exitConfirm ? 1 : 0);
        answer.set("action", action.name());
        // A null value is sent as JSON null, so the data key is always present.
        answer.set("data", value == null ? JsonValue.NULL : value);
        NorroViaManager.JsonRpcCall("/c/exitResult", answer);
        onExitResult(action);
    }

    /**
     * Force-login mode: the game may not be played without a signed-in player.
     */
    public static boolean isForceLogin() {
        // Only the value 1 turns it on; a missing entry reads as 0.
        return ULTool.getConfigInt("i_sdk_common_force_login", 0) == 1;
    }

    public static void showLoginFailedDialog(Activity activity, DialogHelper.ClickListener retry, DialogHelper.ClickListener exit) {
        DialogHelper.getInstance().showDialog(activity, "登录失败，请重试", "重试", retry, "退出游戏", exit);
    }
}
