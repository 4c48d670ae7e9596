/*
 * Holds one device together with the caller's connect and status callbacks, a connect timeout and
 * a state value as the manager keeps them; setting the connect callback also passes it to the
 * device, and checkValid checks that a device with a mac and a connect callback are present.
 */
package com.calsalio.bluetoothoperate.manager.model;

import com.calsalio.bluetoothbase.callback.IConnectCallback;
import com.calsalio.bluetoothbase.callback.IConnectStatusCallback;
import com.calsalio.bluetoothbase.common.State;
import com.calsalio.bluetoothoperate.device.BaseBluetoothDevice;

/**
 * A device as the manager keeps it: the device, the caller's callbacks and the connection settings.
 */
public class BluetoothDeviceState {

    private final BaseBluetoothDevice baseBluetoothDevice;
    private IConnectCallback connectCallback;
    private IConnectStatusCallback connectStatusCallback;
    /**
     * Changed only through setState; kept apart from the device's own state.
     */
    private State state;
    private int connectTimeOut;

    public BluetoothDeviceState(BaseBluetoothDevice baseBluetoothDevice) {
        this.baseBluetoothDevice = baseBluetoothDevice;
    }

    public BaseBluetoothDevice getBaseBluetoothDevice() {
        return baseBluetoothDevice;
    }

    public IConnectCallback getConnectCallback() {
        return connectCallback;
    }

    /**
     * The caller's callback; the device also hands it the session events (onReady).
     */
    public BluetoothDeviceState setConnectCallback(IConnectCallback connectCallback) {
        this.connectCallback = connectCallback;
        // The device reports onReady only when this callback is also an IDeviceConnectCallback.
        baseBluetoothDevice.setDeviceConnectCallback(connectCallback);
        return this;
    }

    public IConnectStatusCallback getConnectStatusCallback() {
        return connectStatusCallback;
    }

    public BluetoothDeviceState setConnectStatusCallback(IConnectStatusCallback connectStatusCallback) {
        this.connectStatusCallback = connectStatusCallback;
        return this;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public int getConnectTimeOut() {
        return connectTimeOut;
    }

    public BluetoothDeviceState setConnectTimeOut(int connectTimeOut) {
        this.connectTimeOut = connectTimeOut;
        return this;
    }

    /**
     * The device's own setting, so that handing it back to the device keeps it.
     */
    public int getMaxReconnectTimes() {
        return baseBluetoothDevice.getMaxReconnectTimes();
    }

    /**
     * Throws IllegalArgumentException on the first missing piece and returns normally otherwise.
     */
    public void checkValid() {
        // baseBluetoothDevice is null only when the constructor was given null.
        if (baseBluetoothDevice == null || baseBluetoothDevice.getMac() == null) {
            throw new IllegalArgumentException("a device with a mac is required");
        }
        if (connectCallback == null) {
            throw new IllegalArgumentException("a connect callback is required");
        }
    }
}
