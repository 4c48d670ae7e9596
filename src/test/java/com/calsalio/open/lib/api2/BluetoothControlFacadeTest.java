/*
 * Drives BluetoothControlFacade against a StandInBleDevice registered for one MAC under
 * Robolectric, from connection to disconnection. The test connects, then runs in order a
 * subscription, a data write, two single commands and a command with history records. Each reply
 * arrives asynchronously through an IBleCallback and is polled with a two-second wait. It ends by
 * checking that disconnect takes effect at once and that an empty MAC is refused.
 */
package com.calsalio.open.lib.api2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.bluetooth.BluetoothGatt;

import com.calsalio.basic.Await;
import com.calsalio.bluetoothbase.callback.IBleCallback;
import com.calsalio.bluetoothbase.callback.IConnectCallback;
import com.calsalio.bluetoothbase.exception.BleException;
import com.calsalio.bluetoothoperate.manager.BluetoothDeviceManager;
import com.calsalio.bluetoothoperate.mode.CmdInfo;
import com.calsalio.bluetoothoperate.proxy.IHetHistoryListener;
import com.calsalio.stubs.ble.StandInBleDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BluetoothControlFacadeTest {

    private static final String MAC = "C8:FD:19:00:00:31";

    @Test
    public void controlsADeviceByMac() throws Exception {
        StandInBleDevice device = new StandInBleDevice(MAC, "het-16-1-facade", false)
                .install(RuntimeEnvironment.getApplication(), new byte[19]);
        // One history record is queued now and is read back later through sendCommandWithHistory.
        device.addHistory(new byte[]{7, 7});
        BluetoothControlFacade facade = BluetoothControlFacade.getInstance();
        facade.init2(RuntimeEnvironment.getApplication());
        // A one-element array lets the anonymous callback set a flag that the wait lambda below
        // can read.
        final boolean[] connected = {false};
        facade.connect(MAC, new IConnectCallback() {
            @Override
            public void onConnectSuccess(BluetoothGatt gatt, int status) {
                connected[0] = true;
            }

            @Override
            public void onConnectFailure(BleException exception) {
            }

            @Override
            public void onDisconnect(String mac) {
            }
        });
        // Connecting counts as done only when the callback fired and the device also received
        // command 0x0001.
        await(() -> connected[0] && device.getReceivedCommands().contains(0x0001));

        Result push = new Result();
        // The subscription to 0xA041 is made before the write, so the push that the write triggers
        // is caught.
        facade.subscribe(MAC, 0xA041, push);
        Result config = new Result();
        facade.writeData(MAC, 64, new byte[]{3, 4}, config);
        Result battery = new Result();
        facade.sendCommand(MAC, 1011, battery);
        // All three replies arrive asynchronously and in no fixed order, so the test waits for all
        // of them together.
        await(() -> config.data != null && push.data != null && battery.data != null);
        // Command 64 is 0x40, and its reply comes back under 0xA040.
        assertEquals(0xA040, config.data.getCmd());
        assertArrayEquals(new byte[]{3, 4}, config.data.getRawData());
        assertArrayEquals(new byte[]{3, 4}, push.data.getRawData());
        assertArrayEquals(new byte[]{80}, battery.data.getRawData());

        Result realTime = new Result();
        facade.sendCommand(MAC, 55, realTime);
        await(() -> realTime.data != null);
        // Command 55 returns the bytes written earlier with writeData.
        assertArrayEquals(new byte[]{3, 4}, realTime.data.getRawData());

        final List<byte[]> records = new CopyOnWriteArrayList<>();
        facade.sendCommandWithHistory(MAC, 49, new Result(), new IHetHistoryListener() {
            @Override
            public void onHistoryData(byte[] data, int index, int total) {
                records.add(data);
            }

            @Override
            public void onComplete(int total) {
                records.add(new byte[0]);
            }

            @Override
            public void onFailure(BleException exception) {
            }
        });
        // Two entries mean one history record plus the empty marker that onComplete adds.
        await(() -> records.size() == 2);
        assertArrayEquals(new byte[]{7, 7}, records.get(0));

        facade.disconnect(MAC);
        // This is checked right after disconnect, with no wait, so disconnecting takes effect
        // synchronously.
        assertFalse(BluetoothDeviceManager.getInstance().isConnected(MAC));
        try {
            // An empty MAC is refused with IllegalArgumentException before any callback is used.
            facade.sendCommand("", 55, realTime);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    private static void await(BooleanSupplier done) throws Exception {
        assertTrue("timed out", Await.until(2000, done));
    }

    @SuppressWarnings("rawtypes")
    private static class Result implements IBleCallback {
        volatile CmdInfo data;

        @Override
        public void onSuccess(Object data, int type) {
            this.data = (CmdInfo) data;
        }

        @Override
        public void onFailure(BleException exception) {
        }
    }
}
