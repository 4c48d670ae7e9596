/*
 * Callback for one device, matched by its MAC, receiving connection lifecycle events, status
 * codes, state data and text commands.
 */
package com.calsalio.open.lib.device.observer;

public interface DeviceStateListener {

    public String getMac();

    public void onOnlineChanged(boolean online, String mac);

    public void onReady(String mac);

    public void onReconnected(String mac);

    public void onStatusChanged(int status);

    public void onStateData(int state, byte[] body, String json);

    public void onCommand(String command);
}
