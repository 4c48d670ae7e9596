/*
 * Opens a subscription on a characteristic and passes each changed value on. open() enables local
 * notifications and writes the enable value to the descriptor, then returns false so the device
 * waits for that write's answer before opening the next pipe; onChanged filters values by
 * characteristic and hands them to the one registered listener.
 */
package com.calsalio.bluetoothoperate.pipe;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.calsalio.bluetoothbase.callback.IBleCallback;

import java.util.UUID;

/**
 * Subscribes to the characteristic's notifications (or indications) and hands each value to its
 * listener; without a listener the values are dropped.
 */
public class NotifyIndicatePipe extends Pipe {

    /**
     * True writes the indication enable value to the descriptor, false the notification one.
     */
    private final boolean indicate;
    private IBleCallback<byte[]> listener;

    public NotifyIndicatePipe(UuidPacket uuidPacket, boolean indicate) {
        super(uuidPacket);
        this.indicate = indicate;
    }

    public void registerListener(IBleCallback<byte[]> listener) {
        this.listener = listener;
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean open(BluetoothGatt gatt, GattQueue queue) {
        super.open(gatt, queue);
        BluetoothGattDescriptor cccd = characteristic.getDescriptor(UUID.fromString(uuidPacket.getDescriptor()));
        // A missing descriptor or a refused local enable throws, which the device treats as a
        // failed attempt.
        if (cccd == null || !gatt.setCharacteristicNotification(characteristic, true)) {
            throw new IllegalStateException("can't subscribe to " + uuidPacket.getCharacteristic());
        }
        cccd.setValue(indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!gatt.writeDescriptor(cccd)) {
            throw new IllegalStateException("can't write the descriptor of " + uuidPacket.getCharacteristic());
        }
        return false;
    }

    @Override
    public void onChanged(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (listener != null && matches(characteristic)) {
            // The value is passed with type 0.
            listener.onSuccess(value, 0);
        }
    }
}
