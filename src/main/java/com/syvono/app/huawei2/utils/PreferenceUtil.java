/*
 * Reads and writes string and boolean values in one SharedPreferences file named after the package
 * plus "_preferences", opened in MODE_MULTI_PROCESS. Writes use apply, so the in-memory value
 * changes at once while the disk write happens asynchronously; getters return the given default
 * when the key is absent.
 */
package com.syvono.app.huawei2.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {

    private static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
    }

    public static void putString(Context ctx, String key, String value) {
        SharedPreferences.Editor editor = getPrefs(ctx).edit();
        editor.putString(key, value);
        editor.apply();
    }
    public static void putBoolean(Context ctx, String key, boolean value) {
        SharedPreferences.Editor editor = getPrefs(ctx).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static Boolean getBoolean(Context ctx ,String key,boolean defaultValue){
        SharedPreferences sp=getPrefs(ctx);
        return sp.getBoolean(key, defaultValue);
    }
    public static String getString(Context ctx, String key, String defaultValue) {
        SharedPreferences sp = getPrefs(ctx);
        return sp.getString(key, defaultValue);
    }
}
