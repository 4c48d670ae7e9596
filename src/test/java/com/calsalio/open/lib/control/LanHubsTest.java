/*
 * Checks UdpDeviceNotifier end to end against the LAN device, and checks the MAC matching of
 * DeviceObserverHub and DeviceNotifier with direct calls. The first test saves the protocol so
 * that frames decode to JSON, then starts the hub and reconnects the device. It follows the
 * device's pushes and keyed sends, then silences the device until the hub marks it offline, and
 * finally checks that stopping the hub releases the UDP port. The second test feeds MACs in
 * several spellings to empty subclasses of the two hubs and records which listener calls get
 * through. All listeners append to one events list, and some assertions depend on its exact order
 * and size.
 */
package com.calsalio.open.lib.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.calsalio.open.lib.control.manager.observer.DeviceDataListener;
import com.calsalio.open.lib.control.manager.observer.DeviceObserverHub;
import com.calsalio.open.lib.control.manager.observer.DeviceStatusListener;
import com.calsalio.open.lib.device.observer.DeviceNotifier;
import com.calsalio.open.lib.device.observer.DeviceStateListener;
import com.calsalio.open.lib.device.observer.UdpDeviceNotifier;
import com.calsalio.stubs.lan.StandInLan;
import com.calsalio.udp.core.UdpManager;
import com.calsalio.udp.wifi.callback.SendCallback;
import com.calsalio.xml.protocol.ProtocolManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The LAN UDP hubs, the listener hubs' MAC matching.
 */
public class LanHubsTest extends ControlTestBase {

    /**
     * A copy-on-write list, so listener callbacks can add entries while an await condition reads
     * it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Override
    protected String mac() {
        return "ACCF23000004";
    }

    @Test
    public void theUdpNotifierFollowsTheDeviceAndItsFrames() throws Exception {
        // The hub needs the protocol to turn frames into JSON. The base class clears
        // ProtocolManager after each test, so each test saves it again.
        ProtocolManager.getInstance().saveProtocol(RuntimeEnvironment.getApplication(), PROTOCOL);
        UdpDeviceNotifier hub = UdpDeviceNotifier.getInstance();
        com.calsalio.open.lib.device.observer.DeviceDataListener listener = new com.calsalio.open.lib.device.observer.DeviceDataListener() {
            public String getMac() {
                // The MAC is given in lower case, the form the hub is asked about below, and the
                // listener still receives the device's frames.
                return mac().toLowerCase();
            }

            public void onOnlineChanged(boolean onLine, String mac) {
                events.add("online " + onLine);
            }

            public void onData(byte[] body, String json) {
                events.add("config " + json);
            }

            public void onDataSecond(byte[] body, String json) {
                events.add("run " + json);
            }

            public void onDataThird(byte[] body, String json) {
                events.add("error " + json);
            }
        };
        hub.start();
        hub.addDataListener(listener);
        try {
            // The listener sees online true once the device answers the reconnect.
            hub.reconnectDevice(mac().toLowerCase());
            await(() -> events.contains("online true") && hub.isDeviceOnline(mac().toLowerCase()));
            lan.push(StandInLan.RUN);
            // Setting fault before the push makes the ERROR frame carry 7.
            lan.values.put("fault", 7L);
            lan.push(StandInLan.ERROR);
            await(() -> events.contains("run {\"lightness\":0,\"minutesOn\":0}") && events.contains("error {\"fault\":7}"));
            // With a wrong user key the device refuses the command, and the callback's failure
            // carries the refusal text.
            hub.sendPacket("{\"sceneMode\":2}", "wrong".getBytes(StandardCharsets.UTF_8), mac(), answer("wrong key"));
            await(() -> events.contains("wrong key failure refused by the device: 1"));
            hub.sendPacket("{\"sceneMode\":2}", KEY.getBytes(StandardCharsets.UTF_8), mac(), answer("key"));
            // With the right key the send succeeds, and the device's config answer reaches onData
            // with sceneMode 2.
            await(() -> events.contains("key success")
                    && events.contains("config {\"updateFlag\":\"f\",\"colorTemp\":0,\"switchStatus\":0,\"lightness\":0,\"sceneMode\":2}"));
            // A non-numeric field fails in the callback at once, so it is already the last event
            // without any wait.
            hub.sendPacket("{\"sceneMode\":\"x\"}", KEY.getBytes(StandardCharsets.UTF_8), mac(), answer("bad json"));
            assertEquals("bad json failure field sceneMode is not a number: x", events.get(events.size() - 1));
            // Seven events have arrived so far, which puts the silent case's events at indexes 7
            // and 8.
            assertEquals(7, events.size());

            lan.setSilent(true);
            hub.sendPacket("{\"sceneMode\":1}", KEY.getBytes(StandardCharsets.UTF_8), mac(), answer("silent"));
            // Thirteen seconds let the send give up and the hub drop the silent device. The send's
            // failure is recorded before online false.
            pass(13);
            assertEquals("[silent failure no answer from the device, online false]", events.subList(7, 9).toString());
            assertFalse(hub.isDeviceOnline(mac()));
        } finally {
            hub.disconnectDevice(mac());
            hub.removeDataListener(listener);
            hub.stop();
        }
        // Stopping the hub leaves UdpManager with no socket, which reads back as port -1.
        assertEquals(-1, UdpManager.getInstance().getLocalPort());
    }

    @Test
    public void hubsMatchMacsAsTheirListenersNeed() {
        // An empty anonymous subclass keeps the hub's own matching, with nothing overridden.
        DeviceObserverHub hub = new DeviceObserverHub() {
        };
        hub.addDataListener(data("accf23000004"));
        hub.addStatusListener(new DeviceStatusListener() {
            public void onOnlineChanged(boolean online, String mac) {
                events.add("status online " + mac);
            }

            public void onMessage(String json) {
                events.add("status message " + json);
            }

            public void onState(int flag) {
            }

            public void onValue(int code, byte[] val, String json) {
            }

            public void onReconnect(String mac) {
            }

            public void onReady(String mac) {
                events.add("status ready " + mac);
            }

            public String getMac() {
                return "ac-cf-23-00-00-04";
            }
        });
        // The data listener, given bare hex, receives the bare-hex data and online calls but not
        // the colon-form data. The dashed status listener receives online and the colon-form
        // ready, each named with its own MAC, but not the message.
        hub.notifyDataReceived("ACCF23000004", new byte[0], "a");
        hub.notifyDataReceived("AC:CF:23:00:00:04", new byte[0], "b");
        hub.notifyDeviceOnline(true, "ACCF23000004");
        hub.notifyDeviceReady("AC:CF:23:00:00:04");
        hub.notifyDeviceMessage("ACCF23000004", "c");
        assertEquals("[receive a, online true, status online ac-cf-23-00-00-04, status ready ac-cf-23-00-00-04]", events.toString());
        // normalizeMacAddress adds colons to bare hex and turns dashes into colons while keeping
        // the case. It returns null when separators are mixed.
        assertEquals("AA:BB:CC:DD:EE:FF", DeviceObserverHub.normalizeMacAddress("AABBCCDDEEFF"));
        assertEquals("aa:bb:cc:dd:ee:ff", DeviceObserverHub.normalizeMacAddress("aa-bb-cc-dd-ee-ff"));
        assertNull(DeviceObserverHub.normalizeMacAddress("aa-bb:cc-dd-ee-ff"));

        events.clear();
        // DeviceNotifier delivers online and ready for both spellings. State data reaches the
        // listener only when the MAC is given in the listener's exact form, so d is dropped and e
        // arrives.
        DeviceNotifier notifier = new DeviceNotifier() {
        };
        notifier.addStateListener(new DeviceStateListener() {
            public String getMac() {
                return "ac:cf:23:00:00:04";
            }

            public void onOnlineChanged(boolean online, String mac) {
                events.add("state online " + mac);
            }

            public void onReady(String mac) {
                events.add("state ready " + mac);
            }

            public void onReconnected(String mac) {
            }

            public void onStatusChanged(int status) {
            }

            public void onStateData(int state, byte[] body, String json) {
                events.add("state data " + json);
            }

            public void onCommand(String command) {
            }
        });
        notifier.notifyOnlineChanged(false, "ACCF23000004");
        notifier.notifyReady("AC:CF:23:00:00:04");
        notifier.dispatchStateData(1, "ACCF23000004", new byte[0], "d");
        notifier.dispatchStateData(1, "ac:cf:23:00:00:04", new byte[0], "e");
        assertEquals("[state online ac:cf:23:00:00:04, state ready ac:cf:23:00:00:04, state data e]", events.toString());
    }

    /**
     * Builds a data listener with the given MAC that records each callback in events.
     */
    private DeviceDataListener data(final String mac) {
        return new DeviceDataListener() {
            public void onReceive(byte[] data, String json) {
                events.add("receive " + json);
            }

            public void onSend(byte[] data, String json) {
                events.add("send " + json);
            }

            public void onResponse(byte[] data, String json) {
                events.add("response " + json);
            }

            public void onOnlineChanged(boolean online, String m) {
                events.add("online " + online);
            }

            public String getMac() {
                return mac;
            }
        };
    }

    /**
     * Records a send's outcome under the given name, and on failure adds the error's message.
     */
    private SendCallback answer(final String name) {
        return new SendCallback() {
            public void onSuccess(int code, Object param) {
                events.add(name + " success");
            }

            public void onFailure(int code, Object param, Throwable error) {
                events.add(name + " failure " + error.getMessage());
            }
        };
    }
}
