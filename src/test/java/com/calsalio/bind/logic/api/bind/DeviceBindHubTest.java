package com.calsalio.bind.logic.api.bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calsalio.bind.logic.LanTestBase;
import com.calsalio.bind.logic.api.bind.bean.ModuleType;
import com.calsalio.bind.logic.api.bind.config.ConfigListener;
import com.calsalio.bind.logic.bean.SSidInfoBean;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.stubs.lan.StandInLan;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The hub's device configuration: while a Wi-Fi module configures, LAN discovery reports the
 * devices of the product's type only and the hub's own smart link carries private data, until the
 * configuration is stopped and released.
 */
public class DeviceBindHubTest extends LanTestBase {

    @Test
    public void lanDiscoveryKeepsTheProductsDevicesUntilTheConfigIsStoppedAndReleased() throws Exception {
        // The lamp is type 5/1 with product 501. The fan differs in type (6) and product (601), so
        // it is the device that must never appear among the results.
        StandInLan.Device lamp = lan.add("AA0000000101", 5, 1, 501).join(SSID, PASS, null, "before");
        StandInLan.Device fan = lan.add("AA0000000102", 6, 1, 601).join(SSID, PASS, null, "before");
        // Copy-on-write, so the test thread can read the list in waitFor and in the loop below
        // while results are still being added.
        final List<DeviceProductBean> heard = new CopyOnWriteArrayList<>();
        DeviceBindManager hub = DeviceBindManager.getInstance();
        // await blocks on the start result, which must be TRUE before any discovery is checked.
        assertEquals(Boolean.TRUE, await(hub.startDeviceConfig(product(10, null), new SSidInfoBean(SSID, PASS), new ConfigListener<DeviceProductBean>() {
            @Override
            public void onResult(DeviceProductBean... devices) {
                heard.addAll(Arrays.asList(devices));
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onStatus(ModuleType moduleType) {
            }

            @Override
            public void onError(Throwable throwable) {
            }

            @Override
            public void onComplete() {
            }
        }, activity)));
        // At least two reports are awaited, and the loop requires every one of them to be the
        // lamp. Repeated reports of the lamp pass, but a single fan report fails.
        waitFor(() -> heard.size() >= 2);
        for (DeviceProductBean device : heard) {
            // Each report carries the lamp's MAC, brand 7 and protocol version 10, the same number
            // that was passed to product().
            assertEquals(lamp.mac + " 7 10", device.getDeviceMacAddr() + " " + device.getBrandId() + " " + device.getProtocolVersion());
        }
        // The fan still received command 0x4020, even though it is never reported.
        assertTrue(fan.commands.contains(0x4020));
        hub.startSmartLink(SSID, (short) 3, PASS, "ext", true, 0);
        // The "ext" argument given to startSmartLink shows up at the end of the recorded broadcast
        // line.
        waitFor(() -> air.heard.contains("smartlink home/12345678 ext"));
        // Repeats the wait's condition with the whole record as the message, so a timeout shows
        // what was actually heard.
        assertTrue(air.heard.toString(), air.heard.contains("smartlink home/12345678 ext"));
        hub.stopConfig();
        hub.releaseSmartLink(app);
        assertQuiet(() -> lamp.commands.size());
    }
}
