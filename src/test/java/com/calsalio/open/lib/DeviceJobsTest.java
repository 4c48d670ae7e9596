/*
 * Covers device calls of the open library against the fake cloud: binding by MAC or IMEI, listing
 * and filtering devices, renaming, unbinding and binding again. It also covers reading config
 * parameters, resolving QR codes to products and fetching protocols. Each test starts from
 * OpenTestBase's state, where Ada is signed in and owns LAMP, and reads back cloud.state to check
 * what the server kept.
 */
package com.calsalio.open.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.open.lib.api2.ControlApi;
import com.calsalio.open.lib.api2.DeviceFetchFacade;
import com.calsalio.open.lib.api2.DeviceModelFacade;
import com.calsalio.open.lib.api2.DeviceQueryFacade;
import com.calsalio.open.lib.api2.MessageApi;
import com.calsalio.open.lib.api2.ProfileApi;
import com.calsalio.open.lib.api2.StatusApi;
import com.calsalio.open.lib.model.DeviceModel;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

/**
 * Device lists, device management, config parameters, info by code, binding by mac or
 * imei, QR codes, protocols.
 */
public class DeviceJobsTest extends OpenTestBase {

    /**
     * Fetches Ada's devices and parses the success text into DeviceModel objects; the anonymous
     * TypeToken carries the list's element type to Gson.
     */
    private List<DeviceModel> devices() throws InterruptedException {
        return GsonUtil.getInstance().getGson().fromJson(ok(l -> DeviceFetchFacade.getInstance().fetchDevices(l)),
                new TypeToken<List<DeviceModel>>() { }.getType());
    }

    @Test
    public void boundDevicesAreListedWithTheCatalog() throws Exception {
        // Here sendControl binds by MAC: with a MAC, a null IMEI and product 4001 it returns the
        // new device as JSON.
        String bound = ok(l -> ControlApi.getInstance().sendControl(l, "AA:BB:CC:00:00:02", null, 4001));
        assertTrue(bound, bound.startsWith("{\"deviceId\":\""));
        Map<String, Object> fan = cloud.state.devices.get(GsonUtil.getInstance().getGson().fromJson(bound, DeviceModel.class).getDeviceId());
        assertEquals(ada.userId, fan.get("userId"));

        // The list holds LAMP first and the new Fan second.
        List<DeviceModel> devices = devices();
        assertEquals(2, devices.size());
        assertEquals("Fan", devices.get(1).getDeviceName());
        assertEquals(2, devices.get(1).getShare());
        assertTrue(ok(l -> DeviceFetchFacade.getInstance().fetchDeviceStatus(l)).contains("\"deviceTypeName\":\"Air\""));
        // Filtering by "8" returns the fan but not LAMP, while "7" below picks out LAMP's product
        // code.
        String fans = ok(l -> DeviceFetchFacade.getInstance().fetchDevicesBy(l, "8"));
        assertTrue(fans.contains(fan.get("deviceId").toString()) && !fans.contains(LAMP));
        assertTrue(ok(l -> DeviceFetchFacade.getInstance().fetchDeviceStatusBy(l, "7")).contains("\"productCode\":\"LAMP-1\""));

        // Binding by IMEI with product 3001 adds a third device.
        ok(l -> ControlApi.getInstance().sendControl(l, null, "864000000000001", 3001));
        assertEquals(3, devices().size());
        asBob();
        // As Bob, the same MAC in lower case is refused with -1, and the fan stays Ada's.
        Reply taken = call(l -> ControlApi.getInstance().sendControl(l, "aa:bb:cc:00:00:02", null, 4001));
        assertEquals(-1, taken.code);
        assertEquals(ada.userId, fan.get("userId"));
    }

    @Test
    public void deviceIsRenamedUnboundAndBoundAgain() throws Exception {
        assertTrue(ok(l -> DeviceQueryFacade.getInstance().queryDeviceById(l, LAMP)).contains("\"deviceName\":\"Lamp\""));
        // queryDeviceByRange renames the device and moves it to another room, answering with no
        // text.
        assertNull(ok(l -> DeviceQueryFacade.getInstance().queryDeviceByRange(l, LAMP, "Desk", "room-2")));
        assertEquals("room-2", cloud.state.devices.get(LAMP).get("roomId"));
        assertEquals("Desk", ok(l -> MessageApi.getInstance().sendMessage(l, LAMP, "deviceName")));

        // "offline" unbinds LAMP and leaves Ada with no devices; queryDeviceCount then binds it
        // back to her.
        assertNull(ok(l -> DeviceQueryFacade.getInstance().queryDeviceByKey(l, LAMP, "offline")));
        assertTrue(devices().isEmpty());
        assertNull(ok(l -> DeviceQueryFacade.getInstance().queryDeviceCount(l, LAMP, ada.userId)));
        assertEquals(LAMP, devices().get(0).getDeviceId());
        // the connection drops: the rename answers with the error
        cloud.route("/v1/device/update", request -> new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        assertEquals(-1, call(l -> DeviceQueryFacade.getInstance().queryDeviceByRange(l, LAMP, "Desk", "room-3")).code);

        // A null listener with an empty id throws IllegalArgumentException from the call itself
        // instead of reporting through a listener.
        try {
            DeviceQueryFacade.getInstance().queryDeviceById(null, "");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void configParametersByRange() throws Exception {
        // Config parameters live on the device record under the hetsetting and customsetting keys.
        cloud.state.devices.get(LAMP).put("hetsetting", map("interval", 30));
        cloud.state.devices.get(LAMP).put("customsetting", map("scene", "read"));
        DeviceModel lamp = devices().get(0);
        // The whole-number interval comes back as 30.0 in the JSON.
        assertEquals("{\"interval\":30.0}", ok(l -> DeviceModelFacade.getInstance().queryDevice(lamp, l, "hetsetting")));
        // queryDeviceDefault returns both groups in one object.
        assertEquals("{\"hetsetting\":{\"interval\":30.0},\"customsetting\":{\"scene\":\"read\"}}",
                ok(l -> DeviceModelFacade.getInstance().queryDeviceDefault(lamp, l)));
        // Any kind other than the two keys is refused with 100020001.
        assertEquals(100020001, call(l -> DeviceModelFacade.getInstance().queryDevice(lamp, l, "other")).code);
    }

    @Test
    public void qrCodesDecodeToProductsAndProtocolsAreFetched() throws Exception {
        // The product code is read from the JSON in the QR link's param query value, and LAMP-1
        // resolves to product 3001.
        String product = ok(l -> ProfileApi.getInstance().fetchProfile(l, "https://qr.example/?param={\"a\":\"LAMP-1\"}"));
        assertEquals(3001, ((Number) GsonUtil.getInstance().getGson().fromJson(product, Map.class).get("productId")).intValue());
        assertTrue(ok(l -> ProfileApi.loadProfile("FAN-1", l)).contains("\"productName\":\"Fan\""));
        // A code with no matching product gives "qcode no support".
        assertEquals("qcode no support", call(l -> ProfileApi.loadProfile("NONE", l)).text);
        // A link without a param value, or a non-web URI, gives "qcode error", while a param value
        // that is not JSON gives "JSON error".
        assertEquals("qcode error", call(l -> ProfileApi.getInstance().fetchProfile(l, "https://qr.example/?x=1")).text);
        assertEquals("qcode error", call(l -> ProfileApi.getInstance().fetchProfile(l, "tel:+8612345678")).text);
        assertEquals("JSON error", call(l -> ProfileApi.getInstance().fetchProfile(l, "https://qr.example/?param=LAMP")).text);

        // The protocol can be fetched by product id or through the device, and LAMP's product
        // yields the same XML.
        assertEquals("<protocol product=\"3001\"/>", ok(l -> StatusApi.getInstance().sendNamedStatus(l, "3001", "0", 0)));
        assertEquals("<protocol product=\"3001\"/>", ok(l -> StatusApi.getInstance().sendStatus(l, LAMP, 0)));
        // Product 4001 is refused with 100022010, while 3001 succeeds.
        assertEquals(100022010, call(l -> StatusApi.getInstance().sendNamedStatus(l, "4001", "0", 0)).code);
    }
}
