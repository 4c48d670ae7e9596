/*
 * Tests DeviceDelegate against a StandInBleDevice: it is configured with a device and a
 * JSON-to-UTF-8 / bytes-to-hex codec, and the test waits until the device is online. Each send is
 * preceded by a 1.1 s main-looper idle so that the delegate's one-second throttle lets it through
 * at once. Sends are checked through a CompletionListener and through the status listener.
 * Messages reported by the listener appear as "message <code> <hex>", where the code is the
 * device's reply command in decimal. Teardown releases the delegate and disconnects the MAC, so
 * that the next test reconnects from the start.
 */
package com.calsalio.open.lib.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.calsalio.basic.Await;
import com.calsalio.basic.model.DeviceBean;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.bluetoothbase.utils.HexUtil;
import com.calsalio.bluetoothoperate.manager.BluetoothDeviceManager;
import com.calsalio.open.lib.callback.BaseDeviceCallback;
import com.calsalio.open.lib.callback.CompletionListener;
import com.calsalio.open.lib.control.listener.PacketCodec;
import com.calsalio.open.lib.model.BleConfig;
import com.calsalio.stubs.ble.StandInBleDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BleDeviceControlTest {

    private static final String MAC = "C8:FD:19:00:00:21";

    private final Context context = RuntimeEnvironment.getApplication();
    private final DeviceDelegate delegate = new DeviceDelegate();
    private final Events events = new Events();

    /** The product's codec: a JSON command goes out as its UTF-8 bytes, a reply comes back as hex. */
    private static final PacketCodec CODEC = new PacketCodec() {
        @Override
        public byte[] parsePacket(String packet) {
            return packet.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public String formatPacket(int cmd, byte[] content) {
            return HexUtil.encodeHexStr(content);
        }
    };

    @After
    public void tearDown() {
        delegate.release();
        BluetoothDeviceManager.getInstance().disconnect(MAC);
    }

    /**
     * sendInterval is passed to the config; the silent-device test sets it to 1000.
     */
    private StandInBleDevice start(int sendInterval) throws Exception {
        StandInBleDevice device = new StandInBleDevice(MAC, "het-16-1-ctl", true).install(context, new byte[19]);
        BleConfig config = new BleConfig();
        // The device bean is built from JSON with just the MAC and the type id 16.
        config.setDeviceBean(GsonUtil.getInstance().toObject("{\"macAddress\":\"" + MAC + "\",\"deviceTypeId\":16}", DeviceBean.class));
        config.setDeviceController(CODEC);
        config.setSendInterval(sendInterval);
        // The listener is set before initialize so that the online and ready events raised during
        // setup are recorded.
        delegate.setStatusListener(events);
        delegate.initialize(config);
        // Setup ends only when the listener has seen online and the ready text for this MAC, and
        // the delegate reports a connection.
        await(() -> events.has("online") && events.has("ready " + MAC) && delegate.isConnected());
        return device;
    }

    @Test
    public void controlsADeviceThroughTheDelegate() throws Exception {
        StandInBleDevice device = start(0);

        Done json = new Done();
        afterTheThrottle();
        delegate.sendJson("{\"power\":1}", 64, json);
        // 41025 is 0xA041 and 41024 is 0xA040; both carry the JSON sent with command 64.
        await(() -> json.result != null && events.has("message 41025 " + hex("{\"power\":1}")));
        assertEquals("complete", json.result);
        assertTrue(events.has("message 41024 " + hex("{\"power\":1}")));
        await(() -> device.getReceivedCommands().contains(0x0041));

        Done map = new Done();
        afterTheThrottle();
        delegate.sendMap(Collections.singletonMap("mode", 2), 64, map);
        Done realTime = new Done();
        await(() -> "complete".equals(map.result));
        afterTheThrottle();
        delegate.sendData(55, new byte[0], realTime, false);
        // Command 55 is 0x37, and its reply 41015 (0xA037) holds the map written just before.
        await(() -> "complete".equals(realTime.result) && events.has("message 41015 " + hex("{\"mode\":2}")));

        Done setTime = new Done();
        afterTheThrottle();
        delegate.sendData(35, new byte[]{1}, setTime, false);
        await(() -> "complete".equals(setTime.result));
        Done getTime = new Done();
        afterTheThrottle();
        delegate.sendData(34, new byte[0], getTime, false);
        // Command 34 is 0x22, and exactly one reply 40994 (0xA022) must start with 01, the byte
        // written with command 35.
        await(() -> "complete".equals(getTime.result) && events.startingWith("message 40994 01").size() == 1);

        device.addHistory(new byte[]{1});
        Done clear = new Done();
        afterTheThrottle();
        delegate.sendData(53, new byte[0], clear, false);
        // Command 53 completes only when the device's history is also empty.
        await(() -> "complete".equals(clear.result) && device.getHistorySize() == 0);

        device.setBattery(42);
        // A battery change on the device is reported to the listener as a status code.
        await(() -> events.has("code 42"));

        BluetoothGatt gatt = shadowOf(context.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(MAC))
                .getBluetoothGatts().get(0);
        // The disconnect is raised on the first GATT opened for this MAC, as the platform would
        // report it.
        shadowOf(gatt).notifyDisconnection(MAC);
        await(() -> events.has("offline") && !delegate.isConnected());
    }

    @Test
    public void aBlockingSendMutesTheListenerUntilItsTimeout() throws Exception {
        start(0);
        Done blocking = new Done();
        afterTheThrottle();
        // The final true makes this a blocking send: it completes, but its replies do not reach
        // the listener.
        delegate.sendJsonWithTimeout("{\"power\":0}", 64, blocking, true);
        await(() -> "complete".equals(blocking.result));
        assertTrue(events.startingWith("message").isEmpty());

        // Idling five seconds of main-looper time passes the blocking timeout, so later replies
        // are reported again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        afterTheThrottle();
        delegate.sendData(55, new byte[0], new Done(), false);
        await(() -> events.has("message 41015 " + hex("{\"power\":0}")));
    }

    @Test
    public void aSilentDeviceFailsTheSendAfterTheConfiguredInterval() throws Exception {
        StandInBleDevice device = start(1000);
        device.setAnswering(false);
        Done silent = new Done();
        afterTheThrottle();
        delegate.sendData(55, new byte[0], silent, false);
        // Runs up to 100 rounds of 200 ms looper time, with short real sleeps for work on other
        // threads, and stops once the send has a result.
        for (int i = 0; i < 100 && silent.result == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(10);
        }
        // The command did reach the device, which never replied, so the send ends with a
        // Throwable.
        assertTrue(device.getReceivedCommands().contains(0x0037));
        assertTrue(String.valueOf(silent.result), silent.result instanceof Throwable);

        Done empty = new Done();
        // These sends are checked right after the call with no wait, so the empty JSON and the
        // null map fail synchronously.
        delegate.sendJson("", 64, empty);
        Done noMap = new Done();
        delegate.sendMap(null, 64, noMap);
        assertEquals("json is null.", ((Throwable) empty.result).getMessage());
        assertEquals("map is null.", ((Throwable) noMap.result).getMessage());
    }

    /** Past the delegate's 1 s send throttle, so that it passes the next send at once. */
    private static void afterTheThrottle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private static String hex(String json) {
        return HexUtil.encodeHexStr(json.getBytes(StandardCharsets.UTF_8));
    }

    private static void await(BooleanSupplier done) throws Exception {
        assertTrue("timed out", Await.until(2000, done));
    }

    /**
     * The last outcome is stored in one volatile field; a warning overwrites it just as a failure
     * does.
     */
    private static class Done implements CompletionListener {
        volatile Object result;

        @Override
        public void onComplete() {
            result = "complete";
        }

        @Override
        public void onFailure(Throwable error) {
            result = error;
        }

        @Override
        public void onWarning(Throwable error) {
            result = error;
        }
    }

    private static class Events extends BaseDeviceCallback {
        /**
         * A copy-on-write list, because callbacks add to it while the test thread reads it.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();

        boolean has(String event) {
            return seen.contains(event);
        }

        /**
         * Returns a new list of the matching events as they stood at the moment of the call.
         */
        List<String> startingWith(String prefix) {
            List<String> found = new CopyOnWriteArrayList<>();
            for (String event : seen) {
                if (event.startsWith(prefix)) {
                    found.add(event);
                }
            }
            return found;
        }

        @Override
        protected void onRawDataDetail(int deviceId, byte[] data) {
            seen.add("raw " + deviceId);
        }

        @Override
        protected void onMessageDetail(int code, String message) {
            seen.add("message " + code + " " + message);
        }

        @Override
        protected void onOffline() {
            seen.add("offline");
        }

        @Override
        protected void onReconnecting() {
            seen.add("reconnecting");
        }

        @Override
        protected void onOnline() {
            seen.add("online");
        }

        @Override
        protected void onInfoDetail(String text) {
            seen.add("info " + text);
        }

        @Override
        protected void onWarningDetail(String text) {
            // Warning details are recorded under "ready", since setup waits for "ready" followed
            // by the MAC.
            seen.add("ready " + text);
        }

        @Override
        protected void onStatusCode(int code) {
            seen.add("code " + code);
        }
    }
}
