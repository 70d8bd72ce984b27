/*
 * Reads a server URL and an on/off switch from config in onInitModule, then handles two JSON-RPC
 * commands: one queries a user's email with a GET, the other posts an email for a list of user
 * ids. Each handler fills defaults for absent fields, answers "unsupported" at once when the
 * switch is off, and falls back to the configured game id when none is given. Each handler sends
 * its result to the matching "...Result" command. A request with an unknown cmd or unreadable JSON
 * produces no callback, and onJsonRpcCall always returns null because results arrive
 * asynchronously.
 */
package cn.norrovia.module.sdk;

import android.net.Uri;
import android.text.TextUtils;

import cn.norrovia.base.ULConfig;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.ULLog;
import cn.norrovia.base.ULModuleBase;
import cn.norrovia.utils.ULTool;
import cn.norrovia.utils.HttpHelper;
import cn.norrovia.utils.JsonUtil;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends email requests over HTTP in answer to JSON-RPC commands. Every outcome, including
 * "unsupported" and network errors, goes back through NorroViaManager.JsonRpcCall.
 */
public class ULModuleEmail extends ULModuleBase {
    private final static String TAG = "ULModuleEmail";
    /**
     * Default endpoint base; onInitModule replaces it from config, and the handlers append
     * /getUserEmail or /sendEmailToUser.
     */
    private static String serverUrl = "https://api.mailhost.example/email2";
    /**
     * Stays false until onInitModule reads the switch, and only the value 1 turns the handlers on.
     */
    private static boolean enabled = false;

    @Override
    public void onInitModule() {
        ULLog.info(TAG, "onInitModule");
        serverUrl = ULTool.getConfigString("s_sdk_email_server_url", "https://api.mailhost.example/email2");
        enabled = ULTool.getConfigInt("n_sdk_ul_email_switch", 0) == 1;
    }


    @Override
    public JsonObject getModuleInfo(JsonObject request) {
        // The flag is written into the caller's request object; the return value carries nothing.
        request.set("isSupportULEmail", enabled);
        return null;
    }

    @Override
    public String getValue(String key) {
        return null;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public String onJsonRpcCall(String requestJsonString) {
        // Any exception while parsing or dispatching is swallowed, so the caller gets no result
        // for that request.
        try {
            JsonObject json = JsonObject.readFrom(requestJsonString);
            String func = JsonUtil.getString(json, "cmd", "");
            // data is null when absent, and the handlers pass it on to the JsonUtil getters.
            JsonObject data = JsonUtil.getObject(json, "data", null);
            switch (func) {
                case "/c/getUserEmail":
                    queryUserEmail(data);
                    break;
                case "/c/sendEmailToUser":
                    sendEmailToUser(data);
                    break;
            }
        } catch (Exception ignore) {

        }
        return null;
    }

    private void queryUserEmail(JsonObject parameter) {
        String userId = JsonUtil.getString(parameter, "userId", "");
        final String gameId = JsonUtil.getString(parameter, "gameId", "");
        final String userData = JsonUtil.getString(parameter, "userData", "");
        if (!enabled) {
            reportEmailQueryResult(0, "unsupported", gameId, userId, null, userData);
            return;
        }
        String targetGameId = gameId;//如果没传，默认取配置表
        // An empty gameId is replaced for the request only; the callback still echoes the gameId
        // that was passed in.
        if (TextUtils.isEmpty(targetGameId)) {
            targetGameId = ULConfig.getGameId();
        }
        // Both query values are URL-encoded, so a userId of "a b&c" is sent as "a%20b%26c".
        String url = String.format("%s/getUserEmail?gameId=%s&userId=%s", serverUrl,
                Uri.encode(targetGameId), Uri.encode(userId));
        HttpHelper.Request params = new HttpHelper.Request(url);
        ULLog.info("ULModuleEmail", "url:" + url);
        HttpHelper.send(params, new HttpHelper.ResponseHandler.JsonHandler() {

            @Override
            public void onResult(JsonValue _value) {
                ULLog.info("ULModuleEmail", "onResult:" + _value);
                JsonObject json = JsonUtil.asObject(_value, null);
                // A response with no code, or one that is not an object, falls to -1 and is
                // reported as a failure with its msg.
                int code = JsonUtil.getInt(json, "code", -1);
                String msg = JsonUtil.getString(json, "msg", "");
                // A missing data array becomes empty, so a success result always carries
                // emailData.
                JsonArray data = JsonUtil.getArray(json, "data", new JsonArray());
                if (code == 0) {
                    reportEmailQueryResult(1, "success", gameId, userId, data, userData);
                } else {
                    reportEmailQueryResult(0, msg, gameId, userId, null, userData);
                }
            }

            @Override
            public void onError(String msg) {
                ULLog.error("ULModuleEmail", "onError:" + msg);
                // Network errors are reported with code 0 and a fixed message; the handler's msg
                // only goes to the log.
                reportEmailQueryResult(0, "请求失败", gameId, userId, null, userData);
            }
        });
    }

    /**
     * The result code is 1 for success and 0 for every failure; emailData is left out when null.
     */
    private void reportEmailQueryResult(int code, String msg, String gameId, String userId, JsonArray emailData, String userData) {
        JsonObject json = new JsonObject();
        json.set("code", code);
        json.set("msg", msg);
        json.set("gameId", gameId);
        json.set("userId", userId);
        if (emailData != null) {
            json.set("emailData", emailData);
        }
        json.set("userData", userData);
        NorroViaManager.JsonRpcCall("/c/getUserEmailResult", json);
    }

    /**
     * Echoes every request field back so the caller can match the result to its request.
     */
    private void reportSendEmailResult(int code, String msg, String gameId, int expiration, String title, String content, JsonArray attachment, JsonArray userIds, String userData) {
        JsonObject json = new JsonObject();
        json.set("code", code);
        json.set("msg", msg);
        json.set("gameId", gameId);
        json.set("expiration", expiration);
        json.set("title", title);
        json.set("content", content);
        json.set("attachment", attachment);
        json.set("userIds", userIds);
        json.set("userData", userData);
        NorroViaManager.JsonRpcCall("/c/sendEmailToUserResult", json);
    }


    private void sendEmailToUser(JsonObject parameter) {
        String userData = JsonUtil.getString(parameter, "userData", "");
        String title = JsonUtil.getString(parameter, "title", "");
        String content = JsonUtil.getString(parameter, "content", "");
        JsonArray attachment = JsonUtil.getArray(parameter, "attachment", new JsonArray());
        JsonArray userIds = JsonUtil.getArray(parameter, "userIds", new JsonArray());
        // expiration defaults to 0 and is sent unchanged.
        int expiration = JsonUtil.getInt(parameter, "expiration", 0);
        String gameId = JsonUtil.getString(parameter, "gameId", "");
        if (!enabled) {
            reportSendEmailResult(0, "unsupported", gameId, expiration, title, content, attachment, userIds, userData);
            return;
        }
        String targetGameId = gameId;//如果没传，默认取配置表
        if (TextUtils.isEmpty(targetGameId)) {
            targetGameId = ULConfig.getGameId();
        }

        JsonObject postdata = new JsonObject();

        // The server receives gameId as a number: "1001" becomes 1001, while a non-numeric id
        // becomes 0 with no error.
        int gameIdInt = 0;
        try {
            gameIdInt = Integer.parseInt(targetGameId);
        } catch (Exception ignored) {
        }
        postdata.set("gameId", gameIdInt);
        // bAll is always sent as 0; this method has no path that sets it otherwise.
        postdata.set("bAll", 0);
        postdata.set("expiration", expiration);
        postdata.set("title", title);
        postdata.set("content", content);
        postdata.set("attachment", attachment);
        postdata.set("userIds", userIds);

        ULLog.info("ULModuleEmail", "postData:" + postdata.toString());

        // getBytes uses the platform default charset, which is UTF-8 on Android and so matches the
        // Content-Type header.
        byte[] data = postdata.toString().getBytes();

        String url = String.format(
            "%s/sendEmailToUser",
            serverUrl
        );
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json;charset=utf-8");

        HttpHelper.Request params = new HttpHelper.Request(url, headers, data,
            HttpHelper.Method.POST);

        HttpHelper.send(params, new HttpHelper.ResponseHandler.JsonHandler() {

            @Override
            public void onResult(JsonValue _value) {
                ULLog.info("ULModuleEmail", "onResult:" + _value);
                JsonObject json = JsonUtil.asObject(_value, null);
                int code = JsonUtil.getInt(json, "code", -1);
                // Without a msg field, the whole response text becomes the message, so {"code":5}
                // gives the msg {"code":5}.
                String msg = JsonUtil.getString(json, "msg", String.valueOf(json));
                if (code == 0) {
                    reportSendEmailResult(1, "success", gameId, expiration, title, content, attachment, userIds, userData);
                } else {
                    reportSendEmailResult(0, msg, gameId, expiration, title, content, attachment, userIds, userData);
                }
            }

            @Override
            public void onError(String msg) {
                ULLog.error("ULModuleEmail", "onError:" + msg);
                reportSendEmailResult(0, "请求失败", gameId, expiration, title, content, attachment, userIds, userData);
            }
        });
    }
}
