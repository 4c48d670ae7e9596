package com.calsalio.open.lib.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.calsalio.open.lib.callback.CompletionListener;
import com.calsalio.open.lib.control.listener.DeviceListener;
import com.calsalio.open.lib.control.manager.DeviceStatusEnum;
import com.calsalio.open.lib.control.manager.UdpDeviceManager;
import com.calsalio.stubs.cloud.ControlRoutes;
import com.calsalio.stubs.lan.StandInLan;
import com.calsalio.xml.protocol.ProtocolManager;

import org.junit.After;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Wi-Fi control session of DeviceControlDelegate: over the LAN while the device answers
 * there, else through the cloud, with the cloud's pushes and polls.
 */
public class WifiControlTest extends ControlTestBase {

    /**
     * A fresh delegate for each test instance, destroyed in destroy() after every test.
     */
    private final DeviceControlDelegate delegate = new DeviceControlDelegate();
    private final Events events = new Events();

    @Override
    protected String mac() {
        return "ACCF23000001";
    }

    @After
    public void destroy() {
        delegate.onDestroy();
    }

    @Test
    public void controlsTheLedOverTheLan() throws Exception {
        delegate.setListener(events);
        delegate.initialize(led(), null);
        // Commands are sent only once the protocol manager is initialized and the UDP manager
        // counts this MAC as online, so the first command goes over the LAN.
        await(() -> ProtocolManager.getInstance().isInitialized() && UdpDeviceManager.getInstance().isOnline(mac()));

        Done done = new Done();
        delegate.sendMap(map("switchStatus", "1", "lightness", 80), done);
        // The config echo carries the whole packet in field order: the string "1" comes back as
        // the number 1, and fields that were not sent come back as 0.
        await(() -> done.result != null && events.has("config {\"updateFlag\":\"f\",\"colorTemp\":0,\"switchStatus\":1,\"lightness\":80,\"sceneMode\":0}"));
        assertEquals("complete", done.result);
        assertEquals(80L, (long) lan.values.get("lightness"));

        // The run echo must show minutesOn 300 together with the lightness of 80 set earlier, and
        // the error push shows up as a notice.
        lan.values.put("minutesOn", 300L);
        lan.push(StandInLan.RUN);
        lan.values.put("fault", 2L);
        lan.push(StandInLan.ERROR);
        await(() -> events.has("run {\"lightness\":80,\"minutesOn\":300}") && events.has("notice {\"fault\":2}"));
        // bytes already in the config packet's layout: update flag, colorTemp, switchStatus, lightness, sceneMode
        Done bytes = new Done();
        delegate.sendBytes(0, new byte[]{1, 6, 0, 0, 0}, bytes, false);
        pass(1);
        await(() -> bytes.result != null);
        assertEquals("complete", bytes.result);
        // The second byte of the array, 6, lands in colorTemp.
        assertEquals(6L, (long) lan.values.get("colorTemp"));

        // the device leaves the LAN: the next command goes through the cloud, which pushes the config
        lan.setSilent(true);
        // Once pass(13) has run with the LAN device silent, the UDP manager no longer counts the
        // MAC as online.
        pass(13);
        assertFalse(UdpDeviceManager.getInstance().isOnline(mac()));
        Done viaCloud = new Done();
        delegate.sendMap(map("lightness", "20"), viaCloud);
        await(() -> "complete".equals(viaCloud.result) && events.has("config {\"lightness\":\"20\"}"));
        // The LAN device still holds 80, so the lightness of 20 went through the cloud; the
        // cloud's config echo keeps the string "20" as it was sent.
        assertEquals(80L, (long) lan.values.get("lightness"));
    }

    @Test
    public void followsTheCloudsPushesAndPolls() throws Exception {
        // The LAN stays silent from the start, so every message in this test travels through the
        // cloud.
        lan.setSilent(true);
        ControlRoutes.report(cloud, LED, "error", "{\"fault\":1}");
        delegate.setListener(events);
        delegate.initialize(led(), null);
        delegate.onResume();
        // The error report stored before initialize arrives as a notice, with its number reading
        // back as 1.0.
        await(() -> events.has("notice {\"fault\":1.0}"));

        // pushUntil repeats the report until the run event is seen.
        pushUntil(() -> ControlRoutes.report(cloud, LED, "run", "{\"minutesOn\":12}"), () -> events.has("run {\"minutesOn\":12}"));
        ControlRoutes.online(cloud, LED, 2);
        await(() -> events.has("offline"));
        delegate.onResume();
        // A second onResume while the cloud reports the device offline yields a second offline
        // event, hence the count of 2.
        await(() -> events.count("offline") == 2);
        Done refused = new Done();
        delegate.sendJson("{\"lightness\":9}", refused);
        await(() -> refused.result != null);
        // While the device is offline, a command fails with this message instead of completing.
        assertEquals("failure device 50001 is offline", refused.result);
    }

    @Test
    public void aDelegateGivenNoDeviceIsDestroyedWithoutAnError() {
        DeviceControlDelegate empty = new DeviceControlDelegate();
        // Initializing with no device and then destroying must not throw.
        empty.initialize(null, null);
        empty.onDestroy();
    }

    static final class Events extends DeviceListener {
        final List<String> seen = new CopyOnWriteArrayList<>();

        boolean has(String event) {
            return seen.contains(event);
        }

        long count(String event) {
            // Counts exact matches, for events such as offline that may repeat.
            return seen.stream().filter(event::equals).count();
        }

        @Override
        public void onStatusChanged(DeviceStatusEnum status) {
            seen.add("status " + status);
        }

        @Override
        protected void onOffline() {
            seen.add("offline");
        }

        @Override
        protected void onServerOnline() {
            seen.add("online");
        }

        @Override
        protected void onConfigData(String data) {
            seen.add("config " + data);
        }

        @Override
        protected void onRunData(String data) {
            seen.add("run " + data);
        }

        @Override
        protected void onNotice(String data) {
            seen.add("notice " + data);
        }

        @Override
        protected void onWarningData(String data) {
            seen.add("warning " + data);
        }
    }

    static final class Done implements CompletionListener {
        /**
         * Volatile, because a callback thread writes it while the test thread polls it; the last
         * callback to fire wins.
         */
        volatile String result;

        @Override
        public void onComplete() {
            result = "complete";
        }

        @Override
        public void onFailure(Throwable error) {
            result = "failure " + error.getMessage();
        }

        @Override
        public void onWarning(Throwable warning) {
            result = "warning " + warning.getMessage();
        }
    }
}
