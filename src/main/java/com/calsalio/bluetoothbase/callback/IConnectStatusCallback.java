package com.calsalio.bluetoothbase.callback;

import com.calsalio.bluetoothbase.common.State;

/**
 * Hears every change of a device's connection state.
 */
public interface IConnectStatusCallback {

    void onConnectStatusChanged(String mac, State state);
}
