/*
 * Runs the email module against a local EmailServer. Sending and reading happen on a worker thread
 * and the answers are posted back to the main looper, so the replies are collected with await.
 */
package cn.norrovia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import org.junit.After;
import org.junit.Test;

import cn.norrovia.stubs.EmailServer;

public class ULModuleEmailTest extends ModuleTestBase {
    private EmailServer server;

    private void startWithServer() throws Exception {
        server = EmailServer.start(0, "/email2");
        // The server URL is written before startGame so the modules start with it.
        config().set("s_sdk_email_server_url", server.getUrl());
        startGame();
    }

    @After
    public void stopServer() {
        // A test that never started the server leaves this field null.
        if (server != null) {
            server.stop();
        }
    }

    private static JsonObject email(String... userIds) {
        JsonArray ids = new JsonArray();
        for (String id : userIds) {
            ids.add(id);
        }
        return new JsonObject().set("title", "Hi").set("content", "gift").set("expiration", 3)
                .set("attachment", new JsonArray().add(new JsonObject().set("itemId", 9))).set("userIds", ids).set("userData", "s1");
    }

    @Test
    public void sentEmailIsReadBackByEachUser() throws Exception {
        startWithServer();
        // The id "a b" contains a space, and it must survive the request to be read back.
        request("/c/sendEmailToUser", email("u1", "a b"));
        JsonObject sent = await("/c/sendEmailToUserResult");
        assertEquals(1, sent.getInt("code", -1));
        assertEquals(email("u1", "a b").get("attachment"), sent.get("attachment"));
        assertEquals("s1", sent.getString("userData", ""));
        request("/c/getUserEmail", new JsonObject().set("userId", "a b").set("userData", "q"));
        JsonObject read = await("/c/getUserEmailResult");
        assertEquals(1, read.getInt("code", -1));
        // The reply's own gameId is an empty string, while the stored email carries 10001 as a
        // number.
        assertEquals("", read.getString("gameId", "x"));
        JsonObject stored = read.get("emailData").asArray().get(0).asObject();
        assertEquals("Hi", stored.getString("title", ""));
        assertEquals(10001, stored.getInt("gameId", 0));
        assertEquals(3, stored.getInt("expiration", 0));
    }

    @Test
    public void serverRefusalAndUnreachableServerAnswerCodeZero() throws Exception {
        startWithServer();
        // With no user ids the server refuses, and its message comes back with code 0.
        request("/c/sendEmailToUser", email());
        JsonObject refused = await("/c/sendEmailToUserResult");
        assertEquals(0, refused.getInt("code", -1));
        assertEquals("no userIds", refused.getString("msg", ""));
        // With the server stopped, the read fails with the module's request-failed message and
        // carries no emailData key.
        server.stop();
        request("/c/getUserEmail", new JsonObject().set("userId", "u1"));
        JsonObject failed = await("/c/getUserEmailResult");
        assertEquals(0, failed.getInt("code", -1));
        assertEquals("请求失败", failed.getString("msg", ""));
        assertFalse(failed.names().contains("emailData"));
    }

    @Test
    public void switchedOffAnswersUnsupportedWithoutRequest() {
        // Switch 0 makes both requests answer at once with unsupported, so last works without
        // await, and getConfig reports the feature as off.
        config().set("n_sdk_ul_email_switch", 0);
        startGame();
        request("/c/sendEmailToUser", email("u1"));
        request("/c/getUserEmail", new JsonObject().set("userId", "u1"));
        assertEquals("unsupported", last("/c/sendEmailToUserResult").getString("msg", ""));
        assertEquals("unsupported", last("/c/getUserEmailResult").getString("msg", ""));
        request("/c/getConfig", new JsonObject());
        assertFalse(last("/c/getConfigResult").getBoolean("isSupportULEmail", true));
    }
}
