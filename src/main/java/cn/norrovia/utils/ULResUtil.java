/*
 * Resolves a layout name to its resource id in the app's own package; a name that matches no
 * layout gives 0.
 */
package cn.norrovia.utils;

import android.content.Context;

/**
 * Looks resources up by name, for code that ships without R.
 */
public class ULResUtil {

    public static int getLayoutId(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }
}
