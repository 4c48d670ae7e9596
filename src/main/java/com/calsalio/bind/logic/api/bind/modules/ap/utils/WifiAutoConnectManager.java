package com.calsalio.bind.logic.api.bind.modules.ap.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Joins a network given its SSID, password and security type.
 */
public class WifiAutoConnectManager {

    public enum WifiCipherType {
        WIFICIPHER_NOPASS, WIFICIPHER_WEP, WIFICIPHER_WPA
    }

    protected WifiManager wifiManager;

    public WifiAutoConnectManager(Context context) {
        this((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
    }

    protected WifiAutoConnectManager(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    /**
     * Adds the network and joins it; true when the join started.
     */
    public boolean connect(String ssid, String password, WifiCipherType type) {
        String security = type == WifiCipherType.WIFICIPHER_WEP ? "WEP" : type == WifiCipherType.WIFICIPHER_WPA ? "WPA" : "";
        int networkId = wifiManager.addNetwork(WifiConfigManager.configuration(ssid, password, security));
        return networkId != -1 && wifiManager.enableNetwork(networkId, true);
    }
}
