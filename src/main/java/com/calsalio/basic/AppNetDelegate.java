package com.calsalio.basic;

import android.content.Context;

/**
 * The HTTP layer's view of AppDelegate: the same application context, and the open-platform flag
 * that AppDelegate.isOpenPlatform sets.
 */
public class AppNetDelegate {

    public static boolean IS_OPEN_PLATFORM = false;

    public static Context getAppContext() {
        return AppDelegate.getAppContext();
    }
}
