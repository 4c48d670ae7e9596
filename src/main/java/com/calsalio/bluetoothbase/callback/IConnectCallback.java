package com.calsalio.bluetoothbase.callback;

import android.bluetooth.BluetoothGatt;

import com.calsalio.bluetoothbase.exception.BleException;

/**
 * Outcome of a connection: ready to use (services discovered), failed or timed out, or lost.
 */
public interface IConnectCallback {

    void onConnectSuccess(BluetoothGatt gatt, int status);

    void onConnectFailure(BleException exception);

    void onDisconnect(String mac);
}
