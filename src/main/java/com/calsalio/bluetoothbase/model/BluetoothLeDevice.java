/*
 * An immutable record of one scan sighting. The name and address are read from the wrapped device
 * on each call, so the device must not be null. The scan record is null when the result carried
 * none.
 */
package com.calsalio.bluetoothbase.model;

import android.bluetooth.BluetoothDevice;

/**
 * A device seen by a scan: the device, its signal strength and the raw advertisement.
 */
public class BluetoothLeDevice {

    private final BluetoothDevice device;
    private final int rssi;
    private final byte[] scanRecord;

    public BluetoothLeDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public String getName() {
        return device.getName();
    }

    public String getAddress() {
        return device.getAddress();
    }
}
