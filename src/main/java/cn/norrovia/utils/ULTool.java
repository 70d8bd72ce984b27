/*
 * Static helpers. Config reads fetch the object from ULConfig.get on every call and pass it with
 * the key to JsonUtil, so they follow its default rules; the other JsonUtil wrappers forward
 * unchanged. The rest builds JSON, through merging and account task data, and wraps small Android
 * queries such as screen size in pixels, orientation, the app label and a short toast.
 */
package cn.norrovia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import cn.norrovia.base.ULConfig;

/**
 * Config and JSON reads (through JsonUtil) and small Android helpers.
 */
public class ULTool {

    public static JsonObject getConfig() {
        return ULConfig.get();
    }

    public static String getConfigString(String key, String def) {
        // For example, a config holding the number 3 for the key gives "3", since JsonUtil returns
        // non-strings as their JSON text.
        return JsonUtil.getString(getConfig(), key, def);
    }

    public static int getConfigInt(String key, int def) {
        return JsonUtil.getInt(getConfig(), key, def);
    }

    public static JsonObject getConfigObject(String key, JsonObject def) {
        return JsonUtil.getObject(getConfig(), key, def);
    }

    public static String getString(JsonObject object, String key, String def) {
        return JsonUtil.getString(object, key, def);
    }

    public static boolean getBoolean(JsonObject object, String key, boolean def) {
        return JsonUtil.getBoolean(object, key, def);
    }

    public static JsonObject getJsonObject(JsonObject object, String key, JsonObject def) {
        return JsonUtil.getObject(object, key, def);
    }

    public static JsonArray getJsonArray(JsonObject object, String key, JsonArray def) {
        return JsonUtil.getArray(object, key, def);
    }

    public static JsonObject toJsonObject(JsonValue value, JsonObject def) {
        return JsonUtil.asObject(value, def);
    }

    public static String asString(JsonValue value, String def) {
        return JsonUtil.asString(value, def);
    }

    public static double asDouble(JsonValue value, double def) {
        return JsonUtil.asDouble(value, def);
    }

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    /**
     * A copy of target with source's members added; an existing member is replaced unless
     * keepExisting is set. A null source leaves the copy as target.
     */
    public static JsonObject mergeJsonObject(JsonObject target, JsonObject source, boolean keepExisting) {
        // target's members go into a new object first, so the sets below leave target itself
        // unchanged.
        JsonObject merged = new JsonObject().merge(target);
        if (source != null) {
            for (JsonObject.Member member : source) {
                // A member holding JSON null counts as existing, since get gives null only for an
                // absent name. For example, target {a:1} and source {a:2,b:3} give {a:1,b:3} with
                // keepExisting and {a:2,b:3} without.
                if (!keepExisting || merged.get(member.getName()) == null) {
                    merged.set(member.getName(), member.getValue());
                }
            }
        }
        return merged;
    }

    /**
     * The data of an eventULAccountTask report (a payment booked for the player's account).
     */
    public static JsonObject buildAccountTaskData(String type, String channel, String userId, String price, String result, String payId, String extra, String orderId) {
        // Every field is set as a string, price included.
        return new JsonObject().set("type", type).set("channel", channel).set("userId", userId)
                .set("price", price).set("result", result).set("payId", payId)
                .set("extra", extra).set("orderId", orderId);
    }

    public static void showToast(Context context, String text) {
        // A null context shows nothing instead of throwing.
        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    private static DisplayMetrics metrics(Activity activity) {
        return activity.getResources().getDisplayMetrics();
    }

    public static int getScreenWidth(Activity activity) {
        // In pixels, taken from the activity's current display metrics.
        return metrics(activity).widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return metrics(activity).heightPixels;
    }

    public static boolean isLandscape(Activity activity) {
        // Square or undefined orientations count as not landscape.
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static String getAppName(Context context) {
        // valueOf turns the loaded CharSequence label into a String.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
