/*
 * Static helpers that query Android system services. Two report whether some network connection is
 * usable, and one reads the connected Wi-Fi name and normalises it into a bare SSID or an empty
 * string.
 */
package com.drabeto.cfe;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class NetworkUtils {
    public static boolean isNetworkConnected(Context context) {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] infos = cm.getAllNetworkInfo();
            if (infos != null) {
                for (int i = 0; i < infos.length; i++) {
                    // Returns on the first network in the CONNECTED state; with a null service, a
                    // null array or none connected, the result stays false.
                    if (infos[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return result;
    }

    public static boolean isNetworkReady(Context context) {
        ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Ready also when the telephony type is UMTS, even with no connected active network.
        return (conn.getActiveNetworkInfo() != null && conn.getActiveNetworkInfo().getState() == NetworkInfo.State.CONNECTED)
                || tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS;
    }

    public static String getCurrentSsid(Context context) {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String ssid = wifiMgr.getConnectionInfo().getSSID();
        if (ssid == null) {
            ssid = "";
        } else if (ssid.contains("unknown ssid") || ssid.length() <= 2) {
            ssid = "";
        } else if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            // Strips the quotes Android puts around readable names, e.g. "Home" with quotes
            // becomes Home.
            ssid = ssid.subSequence(1, ssid.length() - 1).toString();
        }
        return ssid;
    }
}
