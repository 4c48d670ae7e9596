package com.calsalio.bluetoothoperate.listener;

/**
 * Hears every command a device sends.
 */
public interface IReceiveCallback<T> {

    void onReceive(T data, int type);
}
