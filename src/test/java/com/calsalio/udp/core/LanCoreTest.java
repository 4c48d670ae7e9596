/*
 * Exercises the LAN UDP core against one device that joins the LAN before each test; UdpManager is
 * initialised before each test and released after it. Wi-Fi broadcasts start a search that fills
 * DeviceCaches, or empty the caches when Wi-Fi goes. The dispatcher sends an open query and passes
 * decoded device info to its listeners. The probe and the sender are checked by counting the
 * commands the lamp received. waitFor polling and short sleeps let the UDP threads finish before
 * any count is read.
 */
package com.calsalio.udp.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.calsalio.bind.logic.LanTestBase;
import com.calsalio.stubs.host.ShadowPhoneWifi;
import com.calsalio.stubs.lan.StandInLan;
import com.calsalio.udp.core.Utils.DeviceCaches;
import com.calsalio.udp.core.protocol.DeviceInfoDispatcher;
import com.calsalio.udp.core.protocol.DeviceInfoDispatcher.DeviceInfoListener;
import com.calsalio.udp.core.protocol.ProtocolSender;
import com.calsalio.udp.core.protocol.ProtocolVersionProbe;
import com.calsalio.udp.core.smartlink.AbstractSmartLinkScanner;
import com.calsalio.udp.wifi.model.PacketModel;
import com.calsalio.udp.wifi.model.UdpDeviceDataBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The LAN UDP core against a device on the LAN: the Wi-Fi state drives the search and the device
 * caches, 0x9200 device info reaches its listeners, the protocol probe, the user key send and the
 * search scanner.
 */
public class LanCoreTest extends LanTestBase {

    private StandInLan.Device lamp;

    @Before
    public void lampOnTheLan() throws Exception {
        // The lamp has mac AA0000000200, and 501 is the product id read back in the device info
        // test; it joins the test network before UdpManager starts.
        lamp = lan.add("AA0000000200", 5, 1, 501).join(SSID, PASS, null, "before");
        UdpManager.getInstance().init(app);
    }

    @After
    public void releaseUdp() {
        UdpManager.getInstance().release(app);
    }

    @Test
    public void wifiStateSearchesTheLanAndEmptiesTheCachesWhenItGoes() throws Exception {
        // Emptied first so that the search, not an earlier test, is what fills it.
        DeviceCaches.primaryCache.clear();
        ShadowPhoneWifi.join(app, SSID);
        // Joining the network starts a search; the lamp answers from localhost and is cached by
        // mac together with its ip.
        waitFor(() -> DeviceCaches.primaryCache.containsKey(lamp.mac));
        assertEquals("127.0.0.1", DeviceCaches.primaryCache.get(lamp.mac).getIp());
        // The lamp leaves the network before the disconnect broadcast, so it cannot refill the
        // caches.
        lamp.join(null, null, null, null);
        NetworkInfo gone = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.DISCONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, gone));
        // The broadcast is handled on the main looper, and the sleep lets the UDP side settle
        // before both caches are checked.
        ShadowLooper.idleMainLooper();
        Thread.sleep(300);
        assertTrue(DeviceCaches.primaryCache.isEmpty() && DeviceCaches.secondaryCache.isEmpty());
        lamp.join(SSID, PASS, null, "back");
        // Wi-Fi enabled alone starts a new search, which fills the primary cache by mac and the
        // secondary cache by ip.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        waitFor(() -> DeviceCaches.primaryCache.containsKey(lamp.mac));
        assertTrue(DeviceCaches.secondaryCache.containsKey("127.0.0.1"));
    }

    @Test
    public void deviceInfoOfTheOpenQueryReachesItsListeners() throws Exception {
        final List<UdpDeviceDataBean> infos = new CopyOnWriteArrayList<>();
        DeviceInfoDispatcher dispatcher = DeviceInfoDispatcher.getInstance();
        DeviceInfoListener<UdpDeviceDataBean> listener = infos::add;
        dispatcher.addListener(listener);
        // The open command returns its sequence number, which is positive for a sent query.
        int seq = dispatcher.sendOpenCommand();
        waitFor(() -> !infos.isEmpty());
        UdpDeviceDataBean info = infos.get(0);
        // The 0x9200 info carries the mac, the local server ip, the product id and a 32-byte
        // gateway sign key.
        assertEquals(lamp.mac + " 127.0.0.1 501 32", info.getDeviceMac() + " " + info.getLocalServerIp() + " " + info.getProductId()
                + " " + info.getGatewaySignKey().length);
        // The port is compared as a short, the type the bean holds it in.
        assertEquals((short) lan.port(), info.getLocalServerPort());
        assertTrue(seq > 0);

        // After the listener is removed, a second query goes out; once the lamp has heard two
        // 0x9400 commands, one per query, no new info may arrive.
        dispatcher.removeListener(listener);
        int heard = infos.size();
        dispatcher.sendOpenCommand();
        waitFor(() -> Collections.frequency(lamp.commands, 0x9400) == 2);
        Thread.sleep(300);
        assertEquals(heard, infos.size());
    }

    @Test
    public void protocolProbeSendsFiveRoundsOfQueries() throws Exception {
        ProtocolVersionProbe probe = new ProtocolVersionProbe();
        // start5 runs five rounds, and each round sends two 0x9400 and one 0x4005, which gives the
        // counts 10 and 5.
        probe.start5();
        // The probe is waited on until it stops, then a short sleep lets its last packets reach
        // the lamp.
        waitFor(() -> !probe.isRunning());
        Thread.sleep(200);
        assertEquals(10, Collections.frequency(lamp.commands, 0x9400));
        assertEquals(5, Collections.frequency(lamp.commands, 0x4005));
    }

    @Test
    public void userKeyIsSentAsItsProtocolVersionWants() throws Exception {
        byte[] key = "0123456789abcdef".getBytes("UTF-8");
        UdpDeviceDataBean device = new UdpDeviceDataBean();
        ProtocolSender sender = new ProtocolSender();
        sender.updateKey(key);
        // Version 0x41 sends 17 bytes: a leading 1 followed by the 16-byte key.
        device.setProtocolVersion((byte) 0x41);
        sender.sendByVersion(key, device);
        // Each send reaches the lamp as five 0x4007 commands, so the count rises to 5 and then to
        // 10.
        waitFor(() -> Collections.frequency(lamp.commands, 0x4007) == 5);
        byte[] v41 = new byte[17];
        v41[0] = 1;
        System.arraycopy(key, 0, v41, 1, 16);
        assertArrayEquals(v41, lamp.userKey);
        // Version 0x42 sends the bare 16-byte key.
        device.setProtocolVersion((byte) 0x42);
        sender.sendByVersion(key, device);
        waitFor(() -> Collections.frequency(lamp.commands, 0x4007) == 10);
        assertArrayEquals(key, lamp.userKey);
        // With this device cached, version 0x30 leaves the primary cache empty.
        DeviceCaches.primaryCache.put(lamp.mac, device);
        device.setProtocolVersion((byte) 0x30);
        sender.sendByVersion(key, device);
        assertTrue(DeviceCaches.primaryCache.isEmpty());
    }

    @Test
    public void searchScannerHearsTheDevicesThatAnswerItsSearch() throws Exception {
        final List<PacketModel> answers = new CopyOnWriteArrayList<>();
        // A local scanner that records every packet it hears and exposes the protected
        // sendDeviceCommand.
        class Scanner extends AbstractSmartLinkScanner {
            @Override
            public void onPacket(PacketModel packet) {
                answers.add(packet);
            }

            void search() throws Exception {
                sendDeviceCommand();
            }
        }
        Scanner scanner = new Scanner();
        // Registered with UdpManager so answers are routed to it, and unregistered in finally so
        // later tests don't feed it.
        UdpManager.register(scanner);
        try {
            scanner.search();
            waitFor(() -> !answers.isEmpty());
            // The answer comes from the lamp with command 16416, which is 0x4020.
            assertEquals(lamp.mac + " 16416", answers.get(0).getMacAddr() + " " + answers.get(0).getCommand());
        } finally {
            UdpManager.unregister(scanner);
        }
    }
}
