package com.calsalio.udp.core.Utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * IPv4 helpers for the phone's Wi-Fi address.
 */
public final class IpUtils {

    private IpUtils() {
    }

    /**
     * "a.b.c.d" of four bytes, high byte first.
     */
    public static String bytesToIp(byte[] ip) {
        return (ip[0] & 0xFF) + "." + (ip[1] & 0xFF) + "." + (ip[2] & 0xFF) + "." + (ip[3] & 0xFF);
    }

    /**
     * The phone's IPv4 address on Wi-Fi, or null when it has none.
     */
    public static String getIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        int ip = info == null ? 0 : info.getIpAddress();
        if (ip == 0) {
            return null;
        }
        // WifiInfo holds the address with its first byte lowest.
        return bytesToIp(new byte[]{(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)});
    }

    /**
     * The phone's address on its subnet with the last byte replaced, e.g. 1 for the router or the
     * device's hotspot; null without an address.
     */
    public static String getLocalIp(Context context, byte last) {
        String ip = getIpAddress(context);
        return ip == null ? null : ip.substring(0, ip.lastIndexOf('.') + 1) + (last & 0xFF);
    }
}
