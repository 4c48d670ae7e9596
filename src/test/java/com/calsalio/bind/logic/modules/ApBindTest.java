package com.calsalio.bind.logic.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calsalio.bind.logic.LanTestBase;
import com.calsalio.bind.logic.api.bind.DeviceBindManager;
import com.calsalio.bind.logic.api.bind.bean.BindContext;
import com.calsalio.bind.logic.api.bind.bean.ModuleType;
import com.calsalio.bind.logic.api.bind.config.ConfigListener;
import com.calsalio.bind.logic.api.bind.config.ConfigRequest;
import com.calsalio.bind.logic.api.bind.modules.ap.utils.WifiHelper;
import com.calsalio.bind.logic.bean.SSidInfoBean;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.stubs.host.ShadowPhoneWifi;
import com.calsalio.stubs.lan.StandInLan;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * AP binding: the phone finds the device's hotspot, joins it, hands the device the router, hears
 * its reply, goes back to the router, and the device is bound.
 */
public class ApBindTest extends LanTestBase {

    /** A device of type 5/1 not yet on a network, with its hotspot (protected by "ap-pass-1" unless open). */
    private StandInLan.Device apDevice(String mac, String hotspot, boolean open) {
        // The hotspot password is stored under calsalio, the radioCastName these tests give their
        // products. The module 53 tests store it under calsalio_00 themselves.
        cloud.state.paramValues.put("calsalio", "ap-pass-1");
        // The regex inserts a colon after every pair except the last, then lowercases, so
        // AA0000000009 becomes the BSSID aa:00:00:00:00:09. An open hotspot advertises only [ESS].
        hotspots(ShadowPhoneWifi.hotspot(hotspot, mac.replaceAll("(..)(?!$)", "$1:").toLowerCase(), open ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]"));
        return lan.add(mac, 5, 1, 501);
    }

    private void boundBackOnTheRouter(StandInLan.Device device, String via) throws Exception {
        // joinedBy records the path by which the device got the router, such as hotspot frame or
        // hotspot datagram.
        assertEquals(via + " " + SSID + "/" + PASS, device.joinedBy + " " + device.ssid + "/" + device.password);
        assertNull(recorder.error);
        assertEquals(device.mac, recorder.device.getMacAddress());
        // The phone goes back to the router after the bind without the test waiting on it, so its
        // SSID is polled before the assert.
        waitFor(() -> SSID.equals(WifiHelper.getCurrentSsid(app)));
        assertEquals(SSID, WifiHelper.getCurrentSsid(app));
    }

    @Test
    public void module9IsBoundWhenTheConfiguredDeviceComesOntoTheLan() throws Exception {
        StandInLan.Device plug = apDevice("AA0000000009", "calsalio_000501", false);
        // Module 9 checks the bound MAC directly instead of calling boundBackOnTheRouter, so the
        // phone's return to the router is not awaited here.
        DeviceProductBean found = scanAndBind(product(9, "calsalio"));
        assertEquals("calsalio_000501", found.getApSsid());
        assertEquals("hotspot frame " + SSID + "/" + PASS, plug.joinedBy + " " + plug.ssid + "/" + plug.password);
        assertEquals(plug.mac, recorder.device.getMacAddress());
    }

    @Test
    public void module70HandsOverTheRouterAndABindCodeThenGoesBackToTheRouter() throws Exception {
        StandInLan.Device plug = apDevice("AA0000000070", "calsalio_000501", false);
        scanAndBind(product(70, "calsalio"));
        boundBackOnTheRouter(plug, "hotspot frame");
        // The bind code handed over is eight lowercase hex digits; the assert message shows the
        // value received.
        assertTrue(plug.bindCode, plug.bindCode.matches("[0-9a-f]{8}"));
    }

    @Test
    public void apBindTaskScansThenBindsTheChosenDevice() throws Exception {
        StandInLan.Device plug = apDevice("AA0000000071", "calsalio_000501", true);
        DeviceProductBean product = product(70, "calsalio");
        // The router is set on the product itself, since this startBind call gets no SSidInfoBean.
        product.setRouter(new SSidInfoBean(SSID, PASS));
        // Request is both the request and the listener, so devices it hears go into found.
        DeviceBindManager.getInstance().startBind(new BindContext<>(activity, product), new Request()).subscribe();
        waitFor(() -> !found.isEmpty());
        // The bind step is started separately on the first found device.
        logic().bindDevice(found.get(0));
        waitFor(recorder::done);
        boundBackOnTheRouter(plug, "hotspot frame");
        assertEquals(ModuleType.AP, product.getModuleType());
        // Module 70 is released before the plug's command count goes to assertQuiet.
        DeviceBindManager.getInstance().releaseModuleBind(70);
        assertQuiet(() -> plug.commands.size());
    }

    @Test
    public void module28JoinsThePickedOfTwoHotspotsAndSwitchesBackWhenTheDeviceAnswersItsPlainRouterDatagram() throws Exception {
        StandInLan.Device plug = apDevice("AA0000000028", "calsalio_000502", true);
        // hotspots is called again with two open hotspots of the same prefix. Only calsalio_000502
        // carries the plug's BSSID; calsalio_000501 sits at …:01:28.
        hotspots(ShadowPhoneWifi.hotspot("calsalio_000501", "aa:00:00:00:01:28", "[ESS]"),
                ShadowPhoneWifi.hotspot("calsalio_000502", "aa:00:00:00:00:28", "[ESS]"));
        logic().startBind(activity, product(28, "calsalio"), new SSidInfoBean(SSID, PASS));
        // More than one found device is awaited, so the pick below has a real choice.
        waitFor(() -> found.size() > 1);
        // found is copied before streaming, since results may still be added while the filter
        // runs.
        logic().startDeviceBind(new ArrayList<>(found).stream().filter(d -> "calsalio_000502".equals(d.getScanResult().SSID)).findFirst().get());
        waitFor(() -> "calsalio_000502".equals(WifiHelper.getCurrentSsid(app)));
        // Once the phone is on the device's hotspot, the main looper is drained and then advanced
        // 3 s so posted and delayed steps of the exchange can run.
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        waitFor(recorder::done);
        boundBackOnTheRouter(plug, "hotspot datagram");
    }

    @Test
    public void hybridModuleTakesTheApWayWhenItFindsTheHotspot() throws Exception {
        // With air closed, the hotspot is left as the way for the hybrid module to hand the plug
        // its router.
        air.close();
        StandInLan.Device plug = apDevice("AA0000000053", "calsalio_000501", false);
        // Module 53's radioCastName is calsalio_00, so the password is also stored under that key.
        cloud.state.paramValues.put("calsalio_00", "ap-pass-1");
        scanAndBind(product(53, "calsalio_00"));
        boundBackOnTheRouter(plug, "hotspot frame");
        assertQuiet(() -> plug.commands.size());
    }

    @Test
    public void apBindsInARowEachBindTheirOwnDeviceUnderTheirOwnProduct() throws Exception {
        // Pairs of module id and product id. Each module binds twice in a row, so the second bind
        // follows one of its own kind.
        int[][] binds = {{28, 501}, {28, 501}, {70, 502}, {70, 502}, {9, 503}, {9, 503}};
        for (int i = 0; i < binds.length; i++) {
            int module = binds[i][0];
            String hotspot = "calsalio_000501_" + i;
            // Each iteration gets its own MAC; for example, module 28 with i=0 gives AA0000002800.
            // It also gets its own hotspot suffix, and only module 28 uses an open hotspot.
            StandInLan.Device plug = apDevice(String.format("AA%08d%02d", module, i), hotspot, module == 28);
            DeviceProductBean product = device(binds[i][1], module, null);
            product.setRadioCastName("calsalio");
            // found and recorder.device are reset so this iteration's asserts see only its own
            // device.
            found.clear();
            recorder.device = null;
            logic().startBind(activity, product, new SSidInfoBean(SSID, PASS));
            waitFor(() -> !found.isEmpty());
            // The distinct uppercase MACs of everything found must be exactly this iteration's
            // plug; no device from an earlier iteration may be found again.
            assertEquals("[" + plug.mac + "]", new ArrayList<>(found).stream().map(d -> d.getDeviceMacAddr().toUpperCase()).distinct().collect(Collectors.toList()).toString());
            logic().startDeviceBind(found.get(0));
            // Waits until the phone reaches the hotspot or the bind has already finished, then
            // drives the looper as in the module 28 test.
            waitFor(() -> hotspot.equals(WifiHelper.getCurrentSsid(app)) || recorder.done());
            ShadowLooper.idleMainLooper();
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            waitFor(recorder::done);
            boundBackOnTheRouter(plug, module == 28 ? "hotspot datagram" : "hotspot frame");
            assertEquals(binds[i][1], recorder.device.getProductId());
            if (module == 70) {
                // For module 70, the cloud record of the bound device must hold the same bind code
                // the plug received.
                assertEquals(plug.bindCode, cloud.state.devices.get(recorder.device.getDeviceId()).get("bindCode"));
            }
            // Fewer than 100 live threads after each bind, so threads left from earlier binds
            // cannot keep piling up.
            assertTrue("threads: " + Thread.activeCount(), Thread.activeCount() < 100);
        }
    }

    @Test
    public void aSmartLinkBindAfterAFailedHybridBindBindsItsDevice() throws Exception {
        cloud.state.paramValues.put("calsalio_00", "ap-pass-1");
        // A secured hotspot for hybrid product 505 on module 53, with no LAN device added for it.
        // Joining it ends in the connect timeout asserted below.
        hotspots(ShadowPhoneWifi.hotspot("calsalio_000501", "aa:00:00:00:00:53", "[WPA2-PSK-CCMP][ESS]"));
        DeviceProductBean hybrid = device(505, 53, null);
        hybrid.setRadioCastName("calsalio_00");
        logic().startBind(activity, hybrid, new SSidInfoBean(SSID, PASS));
        waitFor(() -> !found.isEmpty());
        logic().startDeviceBind(found.get(0));
        waitFor(() -> "calsalio_000501".equals(WifiHelper.getCurrentSsid(app)));
        // Advancing the main looper 100 s lets the connect timeout run out.
        ShadowLooper.idleMainLooper(100, TimeUnit.SECONDS);
        assertEquals("connect timeout", recorder.error);
        // The error and found are cleared so the smart-link bind is judged on its own results.
        recorder.error = null;
        found.clear();
        StandInLan.Device lamp = lan.add("AA0000000047", 5, 1, 504);
        scanAndBind(device(504, 47, null));
        // The lamp got the router through the module 47 bind, and the result carries product 504,
        // not the failed 505.
        assertEquals(SSID + "/" + PASS, lamp.ssid + "/" + lamp.password);
        assertEquals(504, recorder.device.getProductId());
    }

    /** The task's request, which is also its listener. */
    private class Request implements ConfigRequest<DeviceProductBean>, ConfigListener<DeviceProductBean> {
        @Override
        public void onResult(DeviceProductBean... devices) {
            found.addAll(Arrays.asList(devices));
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onStatus(ModuleType moduleType) {
        }

        @Override
        public void onError(Throwable throwable) {
            // Errors of the task path land in scanError, not in recorder.error.
            scanError = throwable.getMessage();
        }

        @Override
        public void onComplete() {
        }
    }
}
