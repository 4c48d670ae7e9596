package com.calsalio.bind.logic.api.bind.modules.ap.utils;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Adds, saves and enables the phone's Wi-Fi configurations.
 */
public class WifiConfigManager {

    private final WifiManager wifiManager;

    public WifiConfigManager(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    /**
     * Adds a configuration for ssid with pwd, secured as the scan result of that name says (WPA when
     * none is listed, open for an empty password); the new network id, or -1.
     */
    public int addNetwork(List<ScanResult> scanResults, String ssid, String pwd) {
        String capabilities = "WPA";
        if (scanResults != null) {
            for (ScanResult result : scanResults) {
                if (result != null && ssid != null && ssid.equals(result.SSID)) {
                    capabilities = result.capabilities == null ? "" : result.capabilities;
                }
            }
        }
        return wifiManager.addNetwork(configuration(ssid, pwd, capabilities));
    }

    /**
     * The same as addNetwork(list, ssid, pwd).
     */
    public int addPasswordNetwork(List<ScanResult> scanResults, String ssid, String pwd) {
        return addNetwork(scanResults, ssid, pwd);
    }

    public boolean connectNetwork(int networkId) {
        return networkId != -1 && wifiManager.enableNetwork(networkId, true);
    }

    /**
     * The same as connectNetwork.
     */
    public boolean enableNetwork(int networkId) {
        return connectNetwork(networkId);
    }

    public void saveConfiguration() {
        wifiManager.saveConfiguration();
    }

    /**
     * The same as saveConfiguration.
     */
    public void saveConfig() {
        saveConfiguration();
    }

    /**
     * A configuration of ssid: open when pwd is empty or the capabilities name no security, WEP or
     * WPA as they name.
     */
    static WifiConfiguration configuration(String ssid, String pwd, String capabilities) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        if (pwd == null || pwd.isEmpty() || !(capabilities.contains("WPA") || capabilities.contains("WEP"))) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (capabilities.contains("WEP")) {
            config.wepKeys[0] = "\"" + pwd + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else {
            config.preSharedKey = "\"" + pwd + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        return config;
    }
}
