/*
 * Reacts to Wi-Fi broadcasts by rescanning the LAN through UdpManager and dropping cached devices
 * when the link goes away. Signal-strength changes are only logged. Network-state changes trigger
 * a scan, then clear DeviceCaches on disconnect or scan again on connect. Wi-Fi on/off changes
 * clear the caches when disabled and scan when enabled.
 */
package com.calsalio.udp.core.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.RemoteException;

import com.calsalio.log.Logc;
import com.calsalio.udp.core.UdpManager;
import com.calsalio.udp.core.Utils.DeviceCaches;

/**
 * 描述 :监听Wifi状态改变
 */
public class NetWorkBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {

            Logc.log(Logc.HetLogRecordTag.INFO_WIFI, intent.getAction());
        } else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

            try {
                UdpManager.getInstance().scan();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            NetworkInfo networkInfo =
                    intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

            // Both primary and secondary caches are emptied together, so no device found on the
            // previous network survives the disconnect.
            if (networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {

                DeviceCaches.primaryCache.clear();
                DeviceCaches.secondaryCache.clear();
            }

            if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                Logc.log(Logc.HetLogRecordTag.INFO_WIFI, "NetWorkBroadcast.udp. wifi connected...");

                scanLan();
            }
        } else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            // The default 1 equals WIFI_STATE_DISABLED, so an intent without the extra is handled
            // as Wi-Fi turned off and clears the caches.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 1);
            if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                DeviceCaches.primaryCache.clear();
                DeviceCaches.secondaryCache.clear();
            }

            if (wifiState == WifiManager.WIFI_STATE_ENABLED) {

                scanLan();
            }
        }
    }

    /**
     * Exceptions from scan(null) are caught and logged under the Wi-Fi error tag, so a failed scan
     * does not propagate out of onReceive.
     */
    private void scanLan() {
        try {
            UdpManager.getInstance().scan(null);
        } catch (Exception e) {
            e.printStackTrace();
            Logc.log(Logc.HetLogRecordTag.WIFI_EX_LOG, "NetWorkBroadcast scan lan is err:" + e.getMessage());
        }
    }


}
