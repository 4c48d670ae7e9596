package com.calsalio.bind.logic.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The phone's current Wi-Fi connection.
 */
public final class WifiInfoUtil {

    private WifiInfoUtil() {
    }

    /**
     * The connection info, or null without Wi-Fi.
     */
    public static WifiInfo getWifiInfo(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return manager == null ? null : manager.getConnectionInfo();
    }
}
