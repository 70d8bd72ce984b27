/*
 * A lazily made shared instance that opens the named SharedPreferences file in private mode on
 * every call and reads or writes one key. Writes use commit, so they reach storage before the call
 * returns, which blocks the calling thread.
 */
package cn.norrovia.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Key/value stores in SharedPreferences, one file per name.
 */
public class PrefsHelper {
    private static PrefsHelper instance;

    public static synchronized PrefsHelper getInstance() {
        if (instance == null) {
            instance = new PrefsHelper();
        }
        return instance;
    }

    /**
     * Each call asks the context for the file again; no handle is kept here.
     */
    private SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public Map<String, ?> getAll(Context context, String name) {
        return prefs(context, name).getAll();
    }

    public String getString(Context context, String name, String key, String def) {
        return prefs(context, name).getString(key, def);
    }

    public void putString(Context context, String name, String key, String value) {
        prefs(context, name).edit().putString(key, value).commit();
    }

    public void remove(Context context, String name, String key) {
        prefs(context, name).edit().remove(key).commit();
    }
}
