package com.calsalio.udp.core.online;

import com.calsalio.udp.core.state.DeviceStateCallback;

/**
 * DeviceStateCallback under other names: reconnect watches a MAC, disconnect stops watching.
 */
public abstract class OnlineListener extends DeviceStateCallback {

    public void reconnect(String mac) {
        start(mac);
    }

    public void disconnect() {
        stop();
    }
}
