package com.calsalio.basic.utils;

import com.calsalio.basic.AppDelegate;

/**
 * String checks used across the SDK.
 */
public class StringUtils {

    /**
     * True for null, an empty or blank string, and the text "null".
     */
    public static boolean isNull(String s) {
        return s == null || s.trim().length() == 0 || "null".equalsIgnoreCase(s.trim());
    }

    /**
     * A string resource of the app, through AppDelegate's context.
     */
    public static String getString(int resId) {
        return AppDelegate.getAppContext().getString(resId);
    }
}
