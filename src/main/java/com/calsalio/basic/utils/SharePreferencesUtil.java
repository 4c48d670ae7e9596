package com.calsalio.basic.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values in the SDK's preferences file.
 */
public class SharePreferencesUtil {

    private static final String NAME = "het_sdk_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored value, or null when there is none.
     */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void removeKey(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
