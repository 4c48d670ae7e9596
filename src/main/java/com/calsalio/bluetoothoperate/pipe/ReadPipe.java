/*
 * Queues a read of a characteristic on the device's GATT queue and matches each answer to the
 * oldest waiting command; since the queue runs one request at a time, answers come back in the
 * order the commands were queued. finish fills the command with the value and reports it, and
 * cleanTask fails every command still waiting.
 */
package com.calsalio.bluetoothoperate.pipe;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.calsalio.bluetoothbase.callback.IBleCallback;
import com.calsalio.bluetoothbase.common.BleExceptionCode;
import com.calsalio.bluetoothbase.exception.BleException;
import com.calsalio.bluetoothbase.exception.InitiatedException;
import com.calsalio.bluetoothoperate.mode.CmdInfo;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Reads the characteristic; the value comes back in the command as receive packet and raw data.
 */
public class ReadPipe extends Pipe {

    private final Queue<CmdInfo> reads = new ConcurrentLinkedQueue<>();

    public ReadPipe(UuidPacket uuidPacket) {
        super(uuidPacket);
    }

    public void read(CmdInfo cmdInfo) {
        reads.add(cmdInfo);
        // Before open() the pipe has no queue, so the read fails at once with GATT failure.
        if (queue == null) {
            finish(null, BluetoothGatt.GATT_FAILURE);
            return;
        }
        queue.submit(new Runnable() {
            @Override
            @SuppressWarnings("deprecation")
            public void run() {
                // A read that can't start fails its command and calls done, so the queue doesn't
                // wait on a request that will never be answered.
                if (!gatt.readCharacteristic(characteristic)) {
                    finish(null, BluetoothGatt.GATT_FAILURE);
                    queue.done();
                }
            }
        });
    }

    @Override
    public void onRead(BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        if (matches(characteristic)) {
            finish(value, status);
        }
    }

    @SuppressWarnings("unchecked")
    private void finish(byte[] value, int status) {
        CmdInfo cmdInfo = reads.poll();
        IBleCallback callback = cmdInfo == null ? null : cmdInfo.getBleTaskCallback();
        if (callback == null) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS && value != null) {
            // receivePacket gets its own copy of the value, so changes to one array don't show in
            // the other.
            cmdInfo.setReceivePacket(value.clone());
            cmdInfo.setRawData(value);
            callback.onSuccess(cmdInfo, cmdInfo.getCmd());
        } else {
            callback.onFailure(new BleException(BleExceptionCode.GATT_ERR, "read failed, gatt status " + status).setTag(cmdInfo));
        }
    }

    @Override
    public void cleanTask() {
        CmdInfo cmdInfo;
        while ((cmdInfo = reads.poll()) != null) {
            if (cmdInfo.getBleTaskCallback() != null) {
                cmdInfo.getBleTaskCallback().onFailure(new InitiatedException().setTag(cmdInfo));
            }
        }
    }
}
