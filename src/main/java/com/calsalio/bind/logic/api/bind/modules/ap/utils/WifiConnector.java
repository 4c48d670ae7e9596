package com.calsalio.bind.logic.api.bind.modules.ap.utils;

import android.net.wifi.WifiManager;

/**
 * WifiAutoConnectManager over a given WifiManager.
 */
public class WifiConnector extends WifiAutoConnectManager {

    public WifiConnector(WifiManager wifiManager) {
        super(wifiManager);
    }

    /**
     * Lets the WifiManager go; connect must not be called afterwards.
     */
    public void release() {
        wifiManager = null;
    }
}
