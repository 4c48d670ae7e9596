/*
 * Drives the control package's DeviceApi against the cloud that the base class sets up, and checks
 * each reply's data or code. The single test runs its calls in a fixed order because later steps
 * depend on earlier state. That state is built up in turn: readings reported to the cloud, the
 * device's online status set to 2, sharing and unbinding with bob, and finally a switch to bob's
 * session.
 */
package com.calsalio.open.lib.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calsalio.basic.model.DeviceBean;
import com.calsalio.stubs.cloud.ControlRoutes;

import org.junit.Test;

import java.util.List;

/**
 * The cloud device API of the control package against the stand-in cloud.
 */
public class CloudDeviceApiTest extends ControlTestBase {

    @Override
    protected String mac() {
        // A MAC of its own keeps this class's LED apart from the LEDs of the other classes built
        // on the base class.
        return "ACCF23000003";
    }

    @Test
    public void callsTheDeviceEndpoints() throws Exception {
        DeviceApi api = DeviceApi.getInstance();
        List<DeviceBean> devices = await(api.getDeviceList());
        assertTrue(devices.stream().anyMatch(d -> LED.equals(d.getDeviceId()) && mac().equals(d.getMacAddress())));
        assertEquals(PROTOCOL, await(api.getProtocol("5001", "", 0)));
        assertEquals(mac(), await(api.getDeviceDetail(LED)).getData().getMacAddress());
        // getDigitalInfo hands back the product's parameter value exactly as stored, so the string
        // is put in before the call.
        cloud.state.paramValues.put("5001", "{\"devicedata\":{\"interval\":1}}");
        assertEquals("{\"devicedata\":{\"interval\":1}}", await(api.getDigitalInfo("5001")).getValue());

        assertEquals(0, await(api.sendDeviceData(LED, "4", "{\"lightness\":3}")).getCode());
        // Numbers come back as doubles after JSON parsing, so lightness 3 prints as 3.0 in the
        // map's string form.
        assertEquals("{lightness=3.0}", String.valueOf(await(api.getOnlineStatus(LED)).getData()));
        ControlRoutes.report(cloud, LED, "run", "{\"minutesOn\":8}");
        assertEquals("{minutesOn=8.0}", String.valueOf(await(api.getDeviceSettings(LED)).getData()));
        ControlRoutes.report(cloud, LED, "error", "{\"fault\":5}");
        assertEquals("{fault=5.0}", String.valueOf(await(api.getFirmware(LED)).getData()));

        // With online status 2, sendDeviceData and getDeviceSettings get 100022006 back, while
        // sendOfflineData still stores lightness 4.
        ControlRoutes.online(cloud, LED, 2);
        assertEquals(100022006, await(api.sendDeviceData(LED, "4", "{\"lightness\":4}")).getCode());
        assertEquals(100022006, await(api.getDeviceSettings(LED)).getCode());
        assertEquals(0, await(api.sendOfflineData(LED, "4", "{\"lightness\":4}")).getCode());
        assertEquals("{lightness=4.0}", String.valueOf(await(api.getOnlineStatus(LED)).getData()));

        assertEquals(0, await(api.shareDevice(bob.account, LED)).getCode());
        assertEquals(100021002, await(api.shareDevice("nobody@example.com", LED)).getCode());
        assertEquals(0, await(api.unshareDevice(bob.account, LED)).getCode());
        assertTrue(await(api.getAuthUsers(LED)).getData().isEmpty());
        assertEquals(0, await(api.unbindUser(bob.userId, LED)).getCode());
        // Unbinding the same user a second time gets 100022010 instead of 0.
        assertEquals(100022010, await(api.unbindUser(bob.userId, LED)).getCode());
        assertEquals(0, await(api.updateDeviceData(LED, "{\"steps\":1}")).getCode());

        // After the unbind, bob's session gets 100022000 when asking for the LED's status.
        asBob();
        assertEquals(100022000, await(api.getOnlineStatus(LED)).getCode());
    }
}
