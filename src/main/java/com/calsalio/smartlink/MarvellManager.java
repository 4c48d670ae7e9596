/*
 * Fronts the LinkCycleController singleton: startScan hands it the stored listener and the
 * credentials as UTF-8 bytes, and stopScan stops it.
 */
package com.calsalio.smartlink;

import android.content.Context;

import com.calsalio.smartlink.b.StatusListener;

import java.nio.charset.Charset;

/**
 * Starts and stops the cycled smart-link broadcast (LinkCycleController) of a router's SSID and
 * password.
 */
public class MarvellManager {

    private final Context context;
    private StatusListener listener;

    public MarvellManager(Context context) {
        this.context = context;
    }

    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    public void startScan(String ssid, String password) {
        Charset utf8 = Charset.forName("UTF-8");
        LinkCycleController.getInstance().setListener(listener);
        // A null SSID or password becomes an empty array; the third argument is always empty.
        LinkCycleController.getInstance().startSending(ssid == null ? new byte[0] : ssid.getBytes(utf8),
                password == null ? new byte[0] : password.getBytes(utf8), new byte[0]);
    }

    public void stopScan() {
        LinkCycleController.getInstance().stop();
    }

    public void release() {
        // Drops only the stored listener; the controller keeps the one given at the last
        // startScan.
        listener = null;
    }
}
