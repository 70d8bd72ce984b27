/*
 * Every getter goes through get, which turns a null object, a missing key and a JSON null into
 * Java null. Each converter then maps that null to the caller's default. Conversion failures are
 * caught and also give the default, so a bad value never surfaces as an exception from these
 * reads.
 */
package cn.norrovia.utils;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * Lenient JSON reads: a missing key, a null object or a value of another type gives the default;
 * numbers and booleans written as strings are read as such.
 */
public class JsonUtil {

    private static JsonValue get(JsonObject object, String key) {
        if (object == null) {
            return null;
        }
        JsonValue value = object.get(key);
        // A JSON null counts as absent, so {"k":null} reads as def.
        return value == null || value.isNull() ? null : value;
    }

    public static String asString(JsonValue value, String def) {
        if (value == null || value.isNull()) {
            return def;
        }
        // Non-string values come back as their JSON text: 5 gives "5", true gives "true", and an
        // object gives its serialized form.
        return value.isString() ? value.asString() : value.toString();
    }

    public static double asDouble(JsonValue value, double def) {
        if (value == null || value.isNull()) {
            return def;
        }
        try {
            // For example, "2.5" gives 2.5; a boolean, an array or a non-numeric string throws
            // inside the try and gives def.
            return value.isNumber() ? value.asDouble() : Double.parseDouble(value.asString());
        } catch (Exception e) {
            return def;
        }
    }

    public static String getString(JsonObject object, String key, String def) {
        return asString(get(object, key), def);
    }

    public static int getInt(JsonObject object, String key, int def) {
        JsonValue value = get(object, key);
        try {
            // For example, {"code":"0"} gives 0, while a string such as "1.5" or "abc" fails
            // Integer.parseInt and gives def.
            return value == null ? def : value.isNumber() ? value.asInt() : Integer.parseInt(value.asString());
        } catch (Exception e) {
            return def;
        }
    }

    public static double getDouble(JsonObject object, String key, double def) {
        return asDouble(get(object, key), def);
    }

    public static boolean getBoolean(JsonObject object, String key, boolean def) {
        JsonValue value = get(object, key);
        if (value == null) {
            return def;
        }
        if (value.isBoolean()) {
            return value.asBoolean();
        }
        String text = asString(value, "");
        // Everything else is judged by its text: the number 1 and the string "1" give true, while
        // 0, "yes" or "TRUE" give false.
        return "true".equals(text) || "1".equals(text);
    }

    public static JsonObject asObject(JsonValue value, JsonObject def) {
        // A value of another type gives def, for example an array where an object was expected.
        return value != null && value.isObject() ? value.asObject() : def;
    }

    public static JsonObject getObject(JsonObject object, String key, JsonObject def) {
        return asObject(get(object, key), def);
    }

    public static JsonArray getArray(JsonObject object, String key, JsonArray def) {
        JsonValue value = get(object, key);
        return value != null && value.isArray() ? value.asArray() : def;
    }
}
