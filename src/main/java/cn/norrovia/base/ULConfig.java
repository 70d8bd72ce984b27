/*
 * Keeps the config as one static JSON object: load reads the asset on its first call, and get and
 * getGameId read whatever is held. A failed read stores an empty object, so the asset is never
 * retried in this process and every key falls back to its default.
 */
package cn.norrovia.base;

import android.content.Context;

import com.eclipsesource.json.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * The game's SDK config: one JSON asset, read once per process.
 */
public class ULConfig {
    public static final String ASSET_NAME = "ul_sdk_config.json";
    private static JsonObject config;

    /**
     * Reads the config asset the first time; later calls keep what was read.
     */
    public static synchronized JsonObject load(Context context) {
        if (config == null) {
            try (Reader reader = new InputStreamReader(context.getAssets().open(ASSET_NAME), StandardCharsets.UTF_8)) {
                config = JsonObject.readFrom(reader);
            } catch (Exception e) {
                ULLog.error("ULConfig", "config asset " + ASSET_NAME + " not read: " + e);
                config = new JsonObject();
            }
        }
        return config;
    }

    /**
     * The config read by load(), or an empty one before it.
     */
    public static synchronized JsonObject get() {
        // The empty object made before load is not stored, so any change made to it is lost.
        return config != null ? config : new JsonObject();
    }

    public static String getGameId() {
        return get().getString("gameId", "");
    }
}
