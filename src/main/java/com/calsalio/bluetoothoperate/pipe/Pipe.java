package com.calsalio.bluetoothoperate.pipe;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * One way to a characteristic of a connected device. The device opens its pipes once the services
 * are discovered and hands them the GATT answers of their characteristic.
 */
public abstract class Pipe {

    protected final UuidPacket uuidPacket;
    protected BluetoothGatt gatt;
    protected GattQueue queue;
    protected BluetoothGattCharacteristic characteristic;

    protected Pipe(UuidPacket uuidPacket) {
        this.uuidPacket = uuidPacket;
    }

    /**
     * Binds the pipe to the connection; true when it is usable at once, false when it waits for a
     * descriptor write. Throws IllegalStateException when the device lacks the characteristic.
     */
    public boolean open(BluetoothGatt gatt, GattQueue queue) {
        this.gatt = gatt;
        this.queue = queue;
        BluetoothGattService service = gatt.getService(UUID.fromString(uuidPacket.getService()));
        characteristic = service == null ? null : service.getCharacteristic(UUID.fromString(uuidPacket.getCharacteristic()));
        if (characteristic == null) {
            throw new IllegalStateException("no characteristic " + uuidPacket.getCharacteristic());
        }
        return true;
    }

    public boolean matches(BluetoothGattCharacteristic other) {
        return characteristic != null && other != null && characteristic.getUuid().equals(other.getUuid());
    }

    public void onRead(BluetoothGattCharacteristic characteristic, byte[] value, int status) {
    }

    public void onWrite(BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onChanged(BluetoothGattCharacteristic characteristic, byte[] value) {
    }

    /**
     * Fails the requests still waiting in this pipe.
     */
    public void cleanTask() {
    }
}
