/*
 * Static wrappers over one SharedPreferences file named "app", opened in MODE_MULTI_PROCESS. Every
 * write goes through commit, which writes synchronously. Getters fall back to the class constants
 * when a key is absent: INT_DEFAULT, 0, false or null. The newuser key is a boolean flag built on
 * the same helpers.
 */
package com.calsalio.share.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class PreferenceUtils {

    public static final int INT_NONE = -1;
    /**
     * this INT_DEFAULT is an invalid value.
     */
    public static final int INT_DEFAULT = -99999;
    public static final long LONG_DEFAULT = 0;
    public static final boolean BOOLEAN_DEFAULT = false;
    public static final String PREF_NAME = "app";
    public static final String STRING_DEFAULT = null;

    private PreferenceUtils() {
    }

    /**
     * Every helper in the class goes through here, so all keys live in the same file.
     */
    private static SharedPreferences getPrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
        return prefs;
    }

    public static void remove(Context context, String key) {
        Editor editor = getPrefs(context).edit();
        editor.remove(key);
        // commit blocks the calling thread until the write finishes; its success flag is ignored.
        editor.commit();
    }

    public static void clear(Context context) {
        Editor editor = getPrefs(context).edit();
        editor.clear();
        editor.commit();
    }

    public static void putInt(Context context,String key,int value){
        Editor editor = getPrefs(context).edit();
        editor.putInt(key,value);
        editor.commit();
    }

    public static void putLong(Context context,String key,long value){
        Editor editor = getPrefs(context).edit();
        editor.putLong(key,value);
        editor.commit();
    }

    public static void putBoolean(Context context,String key,boolean value){
        Editor editor = getPrefs(context).edit();
        editor.putBoolean(key,value);
        editor.commit();
    }

    public static void putString(Context context,String key,String value){
        Editor editor = getPrefs(context).edit();
        editor.putString(key,value);
        editor.commit();
    }

    public static int getInt(Context context,String key){
        return getPrefs(context).getInt(key,INT_DEFAULT);
    }

    public static long getLong(Context context,String key){
        return getPrefs(context).getLong(key,LONG_DEFAULT);
    }
    public static boolean getBoolean(Context context,String key){
        return getPrefs(context).getBoolean(key,BOOLEAN_DEFAULT);
    }
    public static String getString(Context context,String key){
        return getPrefs(context).getString(key,STRING_DEFAULT);
    }

    /**
     * Only ever sets true; the flag goes back to false only through remove or clear, and isNewUser
     * reads false until this has run.
     */
    public static void setNewUser(Context context){
        putBoolean(context,"newuser",true);
    }
    public static boolean isNewUser(Context context){
       return getBoolean(context,"newuser");
    }
}
