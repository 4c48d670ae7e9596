/*
 * Starts the SmartLinkController singleton broadcasting a router's SSID and password as UTF-8
 * bytes, and stops it. The listener stored here reaches the controller only when start is called.
 */
package com.calsalio.bind.logic.api.bind.modules.smartlink2;

import android.content.Context;

import com.calsalio.bind.logic.api.bind.config.ConfigModule;

import java.nio.charset.Charset;

/**
 * Starts and stops the cycled smart-link broadcast (SmartLinkController) of a router's SSID and
 * password.
 */
public class EasyLinkWifiHelper {

    private final Context context;
    private ConfigModule listener;

    public EasyLinkWifiHelper(Context context) {
        this.context = context;
    }

    public void setListener(ConfigModule listener) {
        this.listener = listener;
    }

    public void start(String ssid, String password) {
        Charset utf8 = Charset.forName("UTF-8");
        // The listener is set before the broadcast starts, so its first message goes to it. A
        // listener set here after start has no effect until the next start.
        SmartLinkController.getInstance().setListener(listener);
        // A null SSID or password becomes an empty array; the extra bytes are always empty.
        SmartLinkController.getInstance().startBroadcast(ssid == null ? new byte[0] : ssid.getBytes(utf8),
                password == null ? new byte[0] : password.getBytes(utf8), new byte[0]);
    }

    public void stop() {
        SmartLinkController.getInstance().stop();
    }

    /**
     * This clears only this field; the controller keeps the listener it was given at start.
     */
    public void release() {
        listener = null;
    }
}
