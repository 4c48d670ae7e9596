package com.calsalio.bind.logic.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calsalio.bind.logic.LanTestBase;
import com.calsalio.bind.logic.api.BindApi;
import com.calsalio.open.lib.api2.LoginApi;
import com.calsalio.open.lib.callback.HetWifiBindState;
import com.calsalio.open.lib.callback.WifiBindListener;
import com.calsalio.open.lib.model.DeviceModel;
import com.calsalio.stubs.lan.StandInGateway;
import com.calsalio.stubs.lan.StandInLan;
import com.calsalio.udp.core.Utils.NetSettings;
import com.drabeto.cfe.DrabetoModuleImpl;

import org.junit.Test;

/**
 * The Wi-Fi modules that hand the router to a device over their own library's broadcast (Hanfeng V3
 * and V7, Drabeto's native coding, Realtek SimpleConfig), the virtual gateway, and the Wi-Fi bind
 * entry LoginApi.
 */
public class WifiModulesBindTest extends LanTestBase {

    private StandInLan.Device bindsThrough(int module, String via) throws Exception {
        // AA plus the module id zero-padded to ten digits; for example, module 25 gives
        // AA0000000025.
        StandInLan.Device device = lan.add(String.format("AA%010d", module), 5, 1, 501);
        scanAndBind(product(module, null));
        assertEquals(via + " " + SSID + "/" + PASS, device.joinedBy + " " + device.ssid + "/" + device.password);
        assertEquals(device.mac, recorder.device.getMacAddress());
        return device;
    }

    @Test
    public void hanfengV3() throws Exception {
        bindsThrough(25, "smartlink");
    }

    @Test
    public void hanfengV7() throws Exception {
        bindsThrough(11, "hiflying");
    }

    @Test
    public void drabetoNativeCoding() throws Exception {
        bindsThrough(15, "native");
    }

    @Test
    public void drabetoKeepsOneBroadcastThroughARetryAndAStopBeforeAnyStart() throws Exception {
        DrabetoModuleImpl module = new DrabetoModuleImpl(app);
        // A stop before any start, then two starts in a row; after the final stop, the broadcast
        // count goes to assertQuiet.
        module.stopConfig();
        module.setSSID(SSID);
        module.setSSIDPassword(PASS);
        module.startConfig();
        module.startConfig();
        waitFor(() -> !air.heard.isEmpty());
        module.stopConfig();
        assertQuiet(() -> air.heard.size());
    }

    @Test
    public void realtekSimpleConfig() throws Exception {
        bindsThrough(4, "realtek");
    }

    @Test
    public void virtualGatewayIsPolledForTheDeviceThatCameOntoIt() throws Exception {
        StandInGateway gateway = new StandInGateway();
        try {
            // The gateway's port goes into the static NetSettings before the server info is
            // fetched.
            NetSettings.gatewayPort = gateway.port();
            cloud.state.bindConfig.put("localServerIp", "127.0.0.1");
            logic().setServerInfo(await(BindApi.getInstance().queryServerInfo()));
            gateway.attach("AA0000000074", 5, 1, 501);
            scanAndBind(product(74, null));
            assertEquals("AA0000000074", recorder.device.getMacAddress());
            // The first request, with %2F turned back into /, must end in the gateway query path;
            // the message shows the raw request.
            assertTrue(gateway.requests.get(0), gateway.requests.get(0).replace("%2F", "/").endsWith("/v1/gateway/huawei/hdl?flag=0"));
            // Once the bind is done, the request count goes to assertQuiet.
            assertQuiet(() -> gateway.requests.size());
        } finally {
            gateway.close();
        }
    }

    @Test
    public void loginApiBindsTheProductsDeviceOnTheGivenRouter() throws Exception {
        StandInLan.Device lamp = lan.add("AA0000000099", 5, 1, 501);
        final DeviceModel[] bound = new DeviceModel[1];
        final String[] failure = new String[1];
        // LoginApi takes the product id as the string 501 along with SSID and password. bound and
        // failure are one-element arrays so the listener can set them.
        LoginApi.getInstance().startLogin(activity, "501", SSID, PASS, new WifiBindListener() {
            @Override
            public void onStateCode(int step, int percent) {
            }

            @Override
            public void onMessage(int bindStatus, String message) {
            }

            @Override
            public void onBindState(HetWifiBindState bindState, String errorMsg) {
                // Any state other than BIND_FAILURE clears failure, so failure stays set only if a
                // failure was reported last.
                failure[0] = bindState == HetWifiBindState.BIND_FAILURE ? errorMsg : null;
            }

            @Override
            public void onDeviceBound(DeviceModel device) {
                bound[0] = device;
            }
        });
        // Waits for either outcome; a reported failure then fails assertNull, which shows its
        // message.
        waitFor(() -> bound[0] != null || failure[0] != null);
        assertNull(failure[0]);
        assertEquals(lamp.mac, bound[0].getMacAddress());
        assertEquals(SSID, lamp.ssid);
    }
}
