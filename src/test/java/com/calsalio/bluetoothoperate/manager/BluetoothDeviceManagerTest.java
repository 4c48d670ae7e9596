/*
 * Runs the shared BluetoothDeviceManager singleton against StandInBleDevice fakes installed into
 * the Robolectric Bluetooth stack. Each test installs one or two fakes, then calls connect, which
 * initialises the manager and waits until both the ready callback and isConnected hold for the
 * MAC. Commands are then issued, and their answers land in Result objects. Callbacks may run off
 * the test thread, so waits poll volatile fields through await. tearDown disconnects both MACs so
 * the singleton carries no connection into the next test.
 */
package com.calsalio.bluetoothoperate.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Looper;

import com.calsalio.basic.Await;
import com.calsalio.bluetoothbase.callback.IBleCallback;
import com.calsalio.bluetoothbase.callback.IDeviceConnectCallback;
import com.calsalio.bluetoothbase.exception.BleException;
import com.calsalio.bluetoothbase.exception.TimeoutException;
import com.calsalio.bluetoothoperate.device.HetOpenPlatformBluetoothDevice;
import com.calsalio.bluetoothoperate.manager.model.BluetoothDeviceState;
import com.calsalio.bluetoothoperate.mode.CmdInfo;
import com.calsalio.bluetoothoperate.mode.HetOpenPlatformCmdInfo;
import com.calsalio.bluetoothoperate.proxy.IHetHistoryListener;
import com.calsalio.stubs.ble.StandInBleDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDeviceManagerTest {

    /**
     * Two addresses let one test hold two connections and drop them separately.
     */
    private static final String MAC = "C8:FD:19:00:00:01";
    private static final String MAC2 = "C8:FD:19:00:00:02";

    private final Context context = RuntimeEnvironment.getApplication();
    private final BluetoothDeviceManager manager = BluetoothDeviceManager.getInstance();

    @After
    public void tearDown() {
        manager.disconnect(MAC);
        manager.disconnect(MAC2);
    }

    @Test
    public void writesReadsAndSubscribesOnAnEncryptedSession() throws Exception {
        // Installed before connect, which waits for this MAC to be connected.
        StandInBleDevice device = new StandInBleDevice(MAC, "het-16-1-test", true).install(context, new byte[19]);
        Connection connection = connect(MAC);

        Result push = new Result();
        // Subscribed before the write, so its Result is in place when the 5, 6, 7 payload comes
        // back as a push.
        manager.subscribe(new CmdInfo(push).setMac(MAC).setCmd(0xA041));
        Result config = new Result();
        manager.write(new HetOpenPlatformCmdInfo(config).setMac(MAC).setCmd(64).setSendParameter(new byte[]{5, 6, 7}));
        // The wait covers the write's reply, the push and the fake having received command 0x0041.
        await(() -> config.data != null && push.data != null && device.getReceivedCommands().contains(0x0041));
        // The reply to command 64 arrives as command 0xA040, carrying the written payload.
        assertEquals(0xA040, config.data.getCmd());
        assertArrayEquals(new byte[]{5, 6, 7}, config.data.getRawData());
        assertArrayEquals(new byte[]{5, 6, 7}, push.data.getRawData());

        Result realData = new Result();
        // Real data returns the last written payload, 5, 6, 7, and the battery starts at 80.
        manager.getRealData(MAC, realData);
        Result battery = new Result();
        manager.getBatteryLevel(MAC, battery);
        await(() -> realData.data != null && battery.data != null);
        assertArrayEquals(new byte[]{5, 6, 7}, realData.data.getRawData());
        assertArrayEquals(new byte[]{80}, battery.data.getRawData());

        Result batteryPush = new Result();
        // After subscribing to 1011, setBattery(42) on the fake arrives as a push of the single
        // byte 42.
        manager.subscribe(new CmdInfo(batteryPush).setMac(MAC).setCmd(1011));
        device.setBattery(42);
        await(() -> batteryPush.data != null);
        assertArrayEquals(new byte[]{42}, batteryPush.data.getRawData());
        assertTrue(connection.ready);
    }

    @Test
    public void disconnectsOneAndAll() throws Exception {
        new StandInBleDevice(MAC, "het-16-1-a", false).install(context, new byte[19]);
        new StandInBleDevice(MAC2, "het-16-1-b", false).install(context, new byte[19]);
        connect(MAC);
        Connection second = connect(MAC2);

        manager.disconnect(MAC);
        assertFalse(manager.isConnected(MAC));
        assertTrue(manager.isConnected(MAC2));
        // Takes MAC2's GATT while it is still open, so its closing can be checked after
        // disConnectAll.
        BluetoothGatt gatt2 = shadowOf(context.getSystemService(android.bluetooth.BluetoothManager.class).getAdapter()
                .getRemoteDevice(MAC2)).getBluetoothGatts().get(0);

        // Static and covers every device: the connect callback hears MAC2 as disconnected and its
        // GATT is closed.
        BluetoothDeviceManager.disConnectAll();
        assertEquals(MAC2, second.disconnected);
        assertFalse(manager.isConnected(MAC2));
        assertTrue(shadowOf(gatt2).isClosed());
        // Reconnecting shows the manager still works after disConnectAll.
        connect(MAC2);
    }

    @Test
    public void aSilentDeviceTimesOut() throws Exception {
        StandInBleDevice device = new StandInBleDevice(MAC, "het-16-1-test", false).install(context, new byte[19]);
        connect(MAC);
        // From here the fake stops answering, so the next command can only end by timeout.
        device.setAnswering(false);

        Result time = new Result();
        manager.getDeviceTime(MAC, time);
        // Each round moves the main looper on by 1000 ms and sleeps 20 ms for other threads, for
        // at most 100 rounds or until a failure arrives.
        for (int i = 0; i < 100 && time.failure == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            Thread.sleep(20);
        }
        assertTrue(device.getReceivedCommands().contains(0x0022));
        assertTrue(time.failure instanceof TimeoutException);
        // The timeout exception carries the CmdInfo of the unanswered command as its tag.
        assertEquals(0x0022, ((CmdInfo) time.failure.getTag()).getCmd());
    }

    @Test
    public void downloadsTheHistoryRecordByRecord() throws Exception {
        StandInBleDevice device = new StandInBleDevice(MAC, "het-16-1-test", true).install(context, new byte[19]);
        device.addHistory(new byte[]{1, 1});
        device.addHistory(new byte[]{2, 2, 2});
        connect(MAC);

        final List<byte[]> records = new ArrayList<>();
        final int[] completed = {-1};
        // The Result passed here is not checked; the records come through the history listener
        // instead.
        manager.getHistoryData(MAC, new Result(), new IHetHistoryListener() {
            @Override
            public void onHistoryData(byte[] data, int index, int total) {
                records.add(data);
            }

            @Override
            public void onComplete(int total) {
                completed[0] = total;
            }

            @Override
            public void onFailure(BleException exception) {
            }
        });
        // Only onComplete sets completed, and its start value of -1 keeps the wait from passing
        // early.
        await(() -> completed[0] == 2);
        assertArrayEquals(new byte[]{1, 1}, records.get(0));
        assertArrayEquals(new byte[]{2, 2, 2}, records.get(1));
        // The fake received command 0x0034 twice, once for each of the two records.
        assertEquals(2, device.getReceivedCommands().stream().filter(cmd -> cmd == 0x0034).count());
    }

    private Connection connect(String mac) throws Exception {
        // Called on every connect, so a test that connects twice initialises the singleton twice.
        manager.init(context);
        Connection connection = new Connection();
        manager.monitor(new BluetoothDeviceState(new HetOpenPlatformBluetoothDevice(mac)).setConnectCallback(connection));
        // Both must hold: the ready callback has fired and the manager reports the MAC as
        // connected.
        await(() -> connection.ready && manager.isConnected(mac));
        return connection;
    }

    private static void await(BooleanSupplier done) throws Exception {
        // Fails with "timed out" if done is still false once the limit of 500 given to Await.until
        // runs out.
        assertTrue("timed out", Await.until(500, done));
    }

    @SuppressWarnings("rawtypes")
    private static class Result implements IBleCallback {
        /**
         * volatile, so values written by callbacks on another thread are seen by the test polling
         * them.
         */
        volatile CmdInfo data;
        volatile BleException failure;

        @Override
        public void onSuccess(Object data, int type) {
            // Every success is taken as a CmdInfo, whose command and raw payload the tests read.
            this.data = (CmdInfo) data;
        }

        @Override
        public void onFailure(BleException exception) {
            failure = exception;
        }
    }

    private static class Connection implements IDeviceConnectCallback {
        volatile boolean ready;
        volatile String disconnected;

        @Override
        public void onConnectSuccess(BluetoothGatt gatt, int status) {
        }

        @Override
        public void onConnectFailure(BleException exception) {
        }

        @Override
        public void onDisconnect(String mac) {
            // Only the MAC from the latest disconnect is kept.
            disconnected = mac;
        }

        @Override
        public void onDenied(String mac) {
        }

        @Override
        public void onReconnect(String mac) {
        }

        @Override
        public void onReady() {
            ready = true;
        }
    }
}
