package com.calsalio.basic.utils;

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
}
