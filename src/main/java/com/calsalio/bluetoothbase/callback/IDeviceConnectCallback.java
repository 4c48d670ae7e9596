package com.calsalio.bluetoothbase.callback;

/**
 * A connect callback that also hears the device session: {@link #onReady()} once the device has
 * been authenticated and takes commands.
 */
public interface IDeviceConnectCallback extends IConnectCallback {

    void onDenied(String mac);

    void onReconnect(String mac);

    void onReady();
}
