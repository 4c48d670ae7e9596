package com.calsalio.basic.utils;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Facts about the device and the app that go out with requests.
 */
public class SystemInfoUtils {

    private static volatile String clifeStrategy = "";

    /**
     * For example "Android/15 (Pixel) com.calsalio.sdk.demo appId/30765".
     */
    public static String getUserAgent(Context context, String appId) {
        String pkg = context == null ? "" : " " + context.getPackageName();
        return "Android/" + Build.VERSION.RELEASE + " (" + Build.MODEL + ")" + pkg + " appId/" + appId;
    }

    /**
     * The strategy the cloud gave for the app's channel (AppDelegate.getStrategy); empty before.
     */
    public static String getClifeStrategy() {
        return clifeStrategy;
    }

    public static void setClifeStrategy(String strategy) {
        clifeStrategy = strategy == null ? "" : strategy;
    }

    public static String getModelName() {
        return Build.MODEL;
    }

    /**
     * The active network's type name ("WIFI", "MOBILE", ...), or "" when offline.
     */
    public static String getNetType(Context context) {
        NetworkInfo info = context == null ? null : NetworkUtil.activeNetwork(context);
        return info != null && info.isConnected() ? info.getTypeName() : "";
    }
}
