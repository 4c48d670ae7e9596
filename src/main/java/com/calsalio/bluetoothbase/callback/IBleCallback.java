package com.calsalio.bluetoothbase.callback;

import com.calsalio.bluetoothbase.exception.BleException;

/**
 * Result of one BLE operation: a value read, written, received or a command answered.
 */
public interface IBleCallback<T> {

    void onSuccess(T data, int type);

    void onFailure(BleException exception);
}
