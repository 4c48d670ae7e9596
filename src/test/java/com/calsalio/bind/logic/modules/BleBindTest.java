/*
 * Runs BLE binding against StandInBleDevice, which installs a shadowed peripheral with a name and
 * advertised bytes. It uses three entry points: the bind logic for modules 1 and 64,
 * BluetoothBindFacade for module 31, and BleModuleManager's permission helper. Scans run on the
 * Robolectric main looper, so advanceUntil steps its clock in slices, while waitFor covers the
 * remaining steps. Found devices, scan errors and the bound result arrive in the base class's
 * found, scanError and recorder.
 */
package com.calsalio.bind.logic.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.calsalio.bind.logic.BindManager;
import com.calsalio.bind.logic.LanTestBase;
import com.calsalio.bind.logic.api.bind.modules.ble.BleModuleManager;
import com.calsalio.bind.logic.bean.SSidInfoBean;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.bind.logic.constant.BindMode;
import com.calsalio.open.lib.api2.BluetoothBindFacade;
import com.calsalio.open.lib.callback.DeviceListener;
import com.calsalio.open.lib.model.DeviceModel;
import com.calsalio.stubs.ble.StandInBleDevice;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * BLE binding against the stand-in BLE device: discovery with the advertisement rules (module 1),
 * the two-ROM version read through the BLE bind facade (module 31), Wi-Fi provisioning over BLE
 * (module 64) and the permission and launch helper.
 */
public class BleBindTest extends LanTestBase {

    /** Runs the main looper's clock on until done (the BLE scan lasts 10 s). */
    private static void advanceUntil(Callable<Boolean> done) throws Exception {
        // At most 400 steps of 100 ms, which is 40 s of looper time, four times the scan. The 5 ms
        // sleep gives other threads a turn. The loop returns without failing when the limit runs
        // out, leaving the asserts to catch it.
        for (int i = 0; i < 400 && !done.call(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    /** The advertised block of a device of the platform: vendor, brand, type, subtype, serial, WeChat, MAC. */
    private static byte[] manufacturer(int vendor, int type, int subtype) {
        // 19 bytes: vendor short, the int 7, type short and subtype byte, with the last 10 bytes
        // zero. No length or AD type byte is added, unlike seen in BleAdvertisementRulesTest.
        return ByteBuffer.allocate(19).putShort((short) vendor).putInt(7).putShort((short) type).put((byte) subtype).array();
    }

    @Test
    public void bleDiscoveryKeepsTheDevicesItsRuleMatchesAndBindsOne() throws Exception {
        // Both devices advertise zero-filled blocks, so only their names can match; of the two,
        // only the lamp fits het-lamp-*.
        new StandInBleDevice("AA:00:00:00:00:01", "HET-LAMP-5-1", false).install(app, new byte[19]);
        new StandInBleDevice("AA:00:00:00:00:02", "HET-FAN-5-1", false).install(app, new byte[19]);
        // Device data is loaded first, and discovery starts only after type 5 is known to
        // BleModuleManager.
        BindManager.getInstance().getSdkBind().loadDeviceData(data -> { }, error -> { });
        waitFor(() -> BleModuleManager.getInstance().getDeviceTypeId(5) != null);
        DeviceProductBean product = product(1, "1/1/1/het-lamp-*");
        product.setBindType(2);
        product.setBindMode(BindMode.BLE);
        // No router is passed for this BLE discovery.
        logic().startBind(activity, product, null);
        advanceUntil(() -> !found.isEmpty() || scanError != null);
        // Exactly one device is found, because the fan's name fails the pattern.
        assertEquals(1, found.size());
        // The found MAC is lowercase without colons, and the device carries the product name Lamp.
        assertEquals("aa0000000001 Lamp", found.get(0).getDeviceMacAddr() + " " + found.get(0).getProductName());
        logic().startDeviceBind(found.get(0));
        waitFor(recorder::done);
        assertNull(recorder.error);
        assertEquals("aa0000000001", recorder.device.getMacAddress());
    }

    @Test
    public void bindFacadeReadsBothRomVersionsOfTheChosenDeviceAndBindsIt() throws Exception {
        StandInBleDevice lamp = new StandInBleDevice("AA:00:00:00:00:31", "HET-LAMP-5-1", false).install(app, new byte[19]);
        cloud.state.products.add(map("productId", 503, "productCode", "LAMP-BT", "productName", "BT lamp", "deviceTypeId", 5,
                "deviceSubtypeId", 1, "deviceBrandId", 7, "moduleId", 31, "moduleType", 2, "radiocastName", "1/1/1/het-lamp-*"));
        // One list takes every callback in arrival order, so the test reads heard by position.
        final List<Object> heard = new java.util.concurrent.CopyOnWriteArrayList<>();
        BluetoothBindFacade.getInstance().startBind(activity, "LAMP-BT", new DeviceListener() {
            @Override
            public void onStatusChanged(int deviceId, int status) {
            }

            @Override
            public void onError(int deviceId, String errorMessage) {
                heard.add(errorMessage);
            }

            @Override
            public void onProductsLoaded(int status, List<DeviceProductBean> products) {
                heard.addAll(products);
            }

            @Override
            public void onDeviceFound(DeviceModel device) {
                heard.add(device);
            }
        });
        advanceUntil(() -> !heard.isEmpty());
        // The first entry is taken as the loaded product and handed back to bindProduct.
        DeviceProductBean chosen = (DeviceProductBean) heard.get(0);
        BluetoothBindFacade.getInstance().bindProduct(chosen);
        waitFor(() -> heard.size() > 1);
        assertEquals("aa0000000031", ((DeviceModel) heard.get(1)).getMacAddress());
        // The lamp was read for 2a28 and then 2a26, the standard GATT software and firmware
        // revision string characteristics, in that order.
        assertEquals(Arrays.asList("2a28", "2a26"), lamp.getReads());
    }

    @Test
    public void bleWifiProvisioningHandsTheRouterToTheDeviceAndBindsItsWifiMac() throws Exception {
        // Two devices share a name but differ in vendor (0xFFFF and 0x1234), and only one is
        // expected in found.
        StandInBleDevice plug = new StandInBleDevice("AA:00:00:00:00:64", "calsalio_000501", false).install(app, manufacturer(0xFFFF, 5, 1));
        new StandInBleDevice("AA:00:00:00:00:65", "calsalio_000501", false).install(app, manufacturer(0x1234, 5, 1));
        DeviceProductBean product = product(64, "calsalio");
        product.setBindType(2);
        logic().startBind(activity, product, new SSidInfoBean(SSID, PASS));
        advanceUntil(() -> !found.isEmpty() || scanError != null);
        assertEquals(1, found.size());
        logic().startDeviceBind(found.get(0));
        waitFor(recorder::done);
        assertNull(recorder.error);
        // The bound MAC is uppercase without colons, unlike the lowercase found MAC in the module
        // 1 test.
        assertEquals("AA0000000064", recorder.device.getMacAddress());
        // The plug keeps the router as three strings: an eight-digit hex value, then the SSID and
        // password.
        assertEquals(SSID + "/" + PASS, plug.getRouter()[1] + "/" + plug.getRouter()[2]);
        assertTrue(plug.getRouter()[0].matches("[0-9a-f]{8}"));
    }

    @Test
    public void bleWifiProvisioningOfADeviceGoneOutOfRangeEndsWithAnError() throws Exception {
        new StandInBleDevice("AA:00:00:00:00:64", "calsalio_000501", false).install(app, manufacturer(0xFFFF, 5, 1));
        DeviceProductBean product = product(64, "calsalio");
        product.setBindType(2);
        logic().startBind(activity, product, new SSidInfoBean(SSID, PASS));
        advanceUntil(() -> !found.isEmpty() || scanError != null);
        BluetoothDevice plug = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:00:00:00:00:64");
        // A null interceptor on the plug's shadow models the device being out of range once
        // discovery has found it.
        shadowOf(plug).setGattConnectionInterceptor(null);
        logic().startDeviceBind(found.get(0));
        // The looper clock is advanced so that timeouts on it can run out.
        advanceUntil(recorder::done);
        assertNotNull(recorder.error);
        // Exactly one GATT object was opened for the plug during the failed attempt.
        assertEquals(1, shadowOf(plug).getBluetoothGatts().size());
    }

    @Test
    public void permissionHelperStartsTheCallersScreenWithABleTemplateProduct() {
        // With BLUETOOTH_ADMIN granted, the helper is expected to start the screen right away.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADMIN);
        BleModuleManager.requestPermissionAndStart(activity, BleBindTest.class, "product");
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The template product sits under the extra key the helper was given, here product.
        DeviceProductBean template = (DeviceProductBean) started.getSerializableExtra("product");
        assertEquals("1 2 BLE", template.getModuleId() + " " + template.getBindType() + " " + template.getBindMode());
        // The started component is the class that was passed in.
        assertEquals(BleBindTest.class.getName(), started.getComponent().getClassName());
    }
}
