package com.calsalio.bind.logic.api.bind.modules.ap.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's Wi-Fi as the AP binding uses it: switch it on, scan, read the current SSID, and find,
 * add, enable, disable and remove configured networks. Several operations are called by two names;
 * the second name of each calls the first.
 */
public class WifiHelper {

    private final WifiManager wifiManager;
    private final WifiConfigManager configManager;

    public WifiHelper(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        configManager = new WifiConfigManager(wifiManager);
    }

    /**
     * The SSID the phone is connected to, without quotes; "" when none.
     */
    public static String getCurrentSsid(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager == null ? null : manager.getConnectionInfo();
        String ssid = info == null || info.getSSID() == null ? "" : info.getSSID().replace("\"", "");
        return ssid.equalsIgnoreCase(WifiManager.UNKNOWN_SSID) || ssid.equalsIgnoreCase("unknown ssid") ? "" : ssid;
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }

    public WifiConfigManager getConfigManager() {
        return configManager;
    }

    public void openWifi() {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    public void startScan() {
        wifiManager.startScan();
    }

    /**
     * Scans run one at a time and end by themselves: nothing to stop.
     */
    public void stopScan() {
    }

    public List<ScanResult> getScanResults() {
        List<ScanResult> results = wifiManager.getScanResults();
        return results == null ? new ArrayList<ScanResult>() : results;
    }

    public List<WifiConfiguration> getConfiguredNetworks() {
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        return networks == null ? new ArrayList<WifiConfiguration>() : networks;
    }

    /**
     * The same as getConfiguredNetworks.
     */
    public void refreshConfiguration() {
        getConfiguredNetworks();
    }

    /**
     * The configured network named quotedSsid ("\"name\""), or null.
     */
    public WifiConfiguration findConfiguration(String quotedSsid) {
        for (WifiConfiguration config : getConfiguredNetworks()) {
            if (config.SSID != null && config.SSID.equals(quotedSsid)) {
                return config;
            }
        }
        return null;
    }

    /**
     * The id of the configured network named quotedSsid, or -1.
     */
    public int getNetworkId(String quotedSsid) {
        WifiConfiguration config = findConfiguration(quotedSsid);
        return config == null ? -1 : config.networkId;
    }

    public int getConfiguredNetworkId(String quotedSsid) {
        return getNetworkId(quotedSsid);
    }

    public int getNetworkIdByName(String quotedSsid) {
        return getNetworkId(quotedSsid);
    }

    public boolean connectNetwork(int networkId) {
        return configManager.connectNetwork(networkId);
    }

    public boolean enableNetwork(int networkId) {
        return connectNetwork(networkId);
    }

    public void disconnectNetwork(int networkId) {
        if (networkId != -1) {
            wifiManager.disableNetwork(networkId);
        }
    }

    public void disableNetwork(int networkId) {
        disconnectNetwork(networkId);
    }

    public int addNetwork(List<ScanResult> scanResults, String ssid, String pwd) {
        return configManager.addNetwork(scanResults, ssid, pwd);
    }

    public int addPasswordNetwork(List<ScanResult> scanResults, String ssid, String pwd) {
        return addNetwork(scanResults, ssid, pwd);
    }

    /**
     * Adds ssid with pwd (open when pwd is empty); the network id, or -1.
     */
    public int saveCredentials(String ssid, String pwd) {
        return wifiManager.addNetwork(WifiConfigManager.configuration(ssid, pwd, "WPA"));
    }

    public int addNetwork(String ssid, String pwd) {
        return saveCredentials(ssid, pwd);
    }

    public void removeConfiguration(WifiConfiguration config) {
        if (config != null) {
            wifiManager.removeNetwork(config.networkId);
        }
    }

    public void removeNetwork(int networkId) {
        if (networkId != -1) {
            wifiManager.removeNetwork(networkId);
        }
    }

    /**
     * Joins the scanned network (open, as device hotspots are); true when the join started.
     */
    public boolean connectScanResult(ScanResult result) {
        return result != null && connectNetwork(saveCredentials(result.SSID, null));
    }
}
