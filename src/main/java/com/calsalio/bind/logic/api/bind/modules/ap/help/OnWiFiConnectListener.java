package com.calsalio.bind.logic.api.bind.modules.ap.help;

/**
 * Told when the phone has joined the wanted network, with its address there.
 */
public interface OnWiFiConnectListener {
    void onWiFiConnected(String ip);
}
