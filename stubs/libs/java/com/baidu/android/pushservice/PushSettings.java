package com.baidu.android.pushservice;

import android.content.Context;

/**
 * Stand-in for Baidu push's settings (the vendor's push jar is served by no registry): keeps the
 * debug mode the app asks for.
 */
public class PushSettings {
    private static volatile boolean debugMode;

    public static void enableDebugMode(Context context, boolean enabled) {
        debugMode = enabled;
    }
}
