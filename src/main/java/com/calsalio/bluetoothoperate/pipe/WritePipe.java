/*
 * Splits a command's send parameter into 20-byte parts and queues one GATT write per part. The
 * parts of one command share a failed flag, which also keys the command in pending; whichever path
 * first removes that key (a write that fails or can't start, the last part's success, or
 * cleanTask) reports to the callback, so a command is reported at most once. inFlight pairs each
 * write answer with its part, which works because the GATT queue runs one write at a time.
 */
package com.calsalio.bluetoothoperate.pipe;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.calsalio.bluetoothbase.callback.IBleCallback;
import com.calsalio.bluetoothbase.common.BleExceptionCode;
import com.calsalio.bluetoothbase.exception.BleException;
import com.calsalio.bluetoothoperate.mode.CmdInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the command's send parameter (a frame) in parts of at most 20 bytes; the command's
 * callback (if any) hears the success of the last part, or the first failure.
 */
public class WritePipe extends Pipe {

    private static final int PART_SIZE = 20;

    private volatile Part inFlight;

    /**
     * Keys are compared by identity, as arrays don't override equals, so each command's own flag
     * array finds it.
     */
    private final Map<boolean[], CmdInfo> pending = new HashMap<>();

    public WritePipe(UuidPacket uuidPacket) {
        super(uuidPacket);
    }

    public void write(final CmdInfo cmdInfo) {
        final byte[] data = (byte[]) cmdInfo.getSendParameter();
        // A pipe not yet opened or a missing send parameter fails at once.
        if (queue == null || data == null) {
            fail(cmdInfo, "write pipe not open");
            return;
        }
        final boolean[] failed = {false};
        // An empty frame registers nothing and queues no part.
        if (data.length > 0) {
            synchronized (pending) {
                pending.put(failed, cmdInfo);
            }
        }
        for (int offset = 0; offset < data.length; offset += PART_SIZE) {
            final byte[] bytes = Arrays.copyOfRange(data, offset, Math.min(data.length, offset + PART_SIZE));
            // Example: 45 bytes give parts at offsets 0, 20 and 40 of 20, 20 and 5 bytes; only the
            // part at 40 is last, as 40 + 20 >= 45.
            final Part part = new Part(cmdInfo, failed, offset + PART_SIZE >= data.length);
            queue.submit(new Runnable() {
                @Override
                @SuppressWarnings("deprecation")
                public void run() {
                    // After an earlier part failed or the pipe was cleaned, the remaining parts
                    // skip the write and just release the queue.
                    if (failed[0]) {
                        queue.done();
                        return;
                    }
                    inFlight = part;
                    if (!characteristic.setValue(bytes) || !gatt.writeCharacteristic(characteristic)) {
                        inFlight = null;
                        failed[0] = true;
                        if (release(failed)) {
                            fail(cmdInfo, "write failed to start");
                        }
                        queue.done();
                    }
                }
            });
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onWrite(BluetoothGattCharacteristic characteristic, int status) {
        Part part = inFlight;
        // An answer for another characteristic, or with no part in flight, is ignored.
        if (!matches(characteristic) || part == null) {
            return;
        }
        inFlight = null;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            part.failed[0] = true;
            if (release(part.failed)) {
                fail(part.cmdInfo, "write failed, gatt status " + status);
            }
        } else if (part.last && release(part.failed) && part.cmdInfo.getBleTaskCallback() != null) {
            part.cmdInfo.getBleTaskCallback().onSuccess(part.cmdInfo, 0);
        }
    }

    @Override
    public void cleanTask() {
        super.cleanTask();
        inFlight = null;
        final List<CmdInfo> dropped;
        synchronized (pending) {
            for (boolean[] failed : pending.keySet()) {
                // Marks every pending command failed so its parts still in the queue skip their
                // writes.
                failed[0] = true;
            }
            dropped = new ArrayList<>(pending.values());
            pending.clear();
        }
        for (CmdInfo cmdInfo : dropped) {
            fail(cmdInfo, "write pipe cleaned");
        }
    }

    private boolean release(boolean[] failed) {
        synchronized (pending) {
            return pending.remove(failed) != null;
        }
    }

    private static void fail(CmdInfo cmdInfo, String why) {
        IBleCallback callback = cmdInfo.getBleTaskCallback();
        if (callback != null) {
            callback.onFailure(new BleException(BleExceptionCode.GATT_ERR, why).setTag(cmdInfo));
        }
    }

    private static class Part {
        final CmdInfo cmdInfo;
        final boolean[] failed;
        final boolean last;

        Part(CmdInfo cmdInfo, boolean[] failed, boolean last) {
            this.cmdInfo = cmdInfo;
            this.failed = failed;
            this.last = last;
        }
    }
}
