/*
 * Both checks share the activeNetwork lookup. A network can be available but not connected, so
 * isConnected is the stricter test.
 */
package com.calsalio.basic.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state. Without a context nothing is known, and the network counts as up.
 */
public class NetworkUtil {

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            // A null context gives true, so callers go ahead instead of stopping.
            return true;
        }
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isAvailable();
    }

    public static boolean isConnected(Context context) {
        if (context == null) {
            return true;
        }
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * Package-private; SystemInfoUtils.getNetType also uses it.
     */
    static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no manager or no active network this returns null, and both checks then give false.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
