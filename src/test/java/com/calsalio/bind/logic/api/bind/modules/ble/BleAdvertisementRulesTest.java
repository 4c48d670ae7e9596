/*
 * Exercises BleModuleBase's advertisement filter and scan-result handling directly, without a real
 * scan. bluetoothOn uses Robolectric shadows to report BLE as present and the adapter as enabled.
 * seen builds a BelDetailBean from a shadowed device plus an optional manufacturer record, and it
 * relies on the adapter set in bluetoothOn. module wires a fresh BleModuleBase to a listener that
 * records every delivered MAC or error message. Tests then call matchesFilter or
 * processScanResults on that module and compare the outcome.
 */
package com.calsalio.bind.logic.api.bind.modules.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.calsalio.bind.logic.BindTestBase;
import com.calsalio.bind.logic.api.bind.bean.ModuleType;
import com.calsalio.bind.logic.api.bind.config.ConfigListener;
import com.calsalio.bind.logic.api.bind.modules.ble.model.BelDetailBean;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.bind.logic.constant.BindMode;

import org.junit.Before;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The advertisement rules of BLE discovery, read from the product's radioCastName
 * "version/type/noMac/pattern": which advertisements match, and what is kept of those that do.
 */
public class BleAdvertisementRulesTest extends BindTestBase {

    private BluetoothAdapter adapter;
    /**
     * Shared by every module built in one test, in delivery order. The second test checks the
     * combined order of three runs.
     */
    private final List<String> delivered = new ArrayList<>();

    @Before
    public void bluetoothOn() {
        // Both the feature flag and the adapter's enabled state are set on the shadows before any
        // module is built.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    /** What the scan saw of a device: its name and, when given, the platform's manufacturer block of type/subtype. */
    private BelDetailBean seen(String mac, String name, int... typeAndSubtype) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // Builds one 21-byte AD structure: length 20, AD type 0xFF (manufacturer-specific data), a
        // two-byte 0xFFFF, the int 7, the type as a short and the subtype as a byte. The last 10
        // bytes stay zero. With no ids the record is null, so only the name is there to match.
        byte[] record = typeAndSubtype.length == 0 ? null : ByteBuffer.allocate(21).put((byte) 20).put((byte) 0xFF).putShort((short) 0xFFFF)
                .putInt(7).putShort((short) typeAndSubtype[0]).put((byte) typeAndSubtype[1]).array();
        return new BelDetailBean().parse(device, -50, record);
    }

    /** The BLE module set up for a product of type 5/1 with the given rule. */
    private BleModuleBase module(String rule, BindMode mode) throws Exception {
        // Product 501 on module 1; the rule and bind mode set next replace whatever device() gave
        // it.
        DeviceProductBean product = device(501, 1, null);
        product.setRadioCastName(rule);
        product.setBindMode(mode);
        // A new module per call, so no rule sees state left by another.
        BleModuleBase module = new BleModuleBase();
        module.run(product, new ConfigListener<DeviceProductBean>() {
            @Override
            public void onResult(DeviceProductBean... devices) {
                for (DeviceProductBean device : devices) {
                    delivered.add(device.getDeviceMacAddr());
                }
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onStatus(ModuleType moduleType) {
            }

            @Override
            public void onError(Throwable throwable) {
                // Errors go into the same list as MACs, so an unexpected error shows up as an
                // extra entry in the order check.
                delivered.add(throwable.getMessage());
            }

            @Override
            public void onComplete() {
            }
        }, app);
        return module;
    }

    @Test
    public void aRuleMatchesByNamePatternOrByDecimalIdsAndWithoutOneByTheProduct() throws Exception {
        // Version 1 matches by name, with case ignored. ? stands for the one character 5, so
        // HET-LAMP-5-1 passes and HET-LAMP-5-2 fails on its last field.
        BleModuleBase byName = module("1/1/1/het-lamp-?-1", BindMode.NORMAL);
        assertTrue(byName.matchesFilter(seen("AA:00:00:00:00:01", "HET-LAMP-5-1")));
        assertFalse(byName.matchesFilter(seen("AA:00:00:00:00:01", "HET-LAMP-5-2")));
        // Version 0 passes the record with type 5 and subtype 1 even though the name is het-x-9-9.
        // The name het-x-05-1 with no record fails.
        BleModuleBase byIds = module("0/1/1/x", BindMode.NORMAL);
        assertTrue(byIds.matchesFilter(seen("AA:00:00:00:00:01", "het-x-9-9", 5, 1)));
        assertFalse(byIds.matchesFilter(seen("AA:00:00:00:00:01", "het-x-05-1")));
        // Version 2 rejects this device although its name starts with het.
        assertFalse(module("2/1/1/het", BindMode.NORMAL).matchesFilter(seen("AA:00:00:00:00:01", "het-x-5-1")));
        // With no rule, the product's type 5/1 decides: the name part 5-1 passes and 6-1 fails,
        // unless the bind mode is BLE, which lets 6-1 through.
        assertTrue(module(null, BindMode.NORMAL).matchesFilter(seen("AA:00:00:00:00:01", "het-x-5-1")));
        assertFalse(module(null, BindMode.NORMAL).matchesFilter(seen("AA:00:00:00:00:01", "het-x-6-1")));
        assertTrue(module(null, BindMode.BLE).matchesFilter(seen("AA:00:00:00:00:01", "het-x-6-1")));
    }

    @Test
    public void noMacFoldsTheDevicesIntoOneAndTypeZeroKeepsOnlyTheFirst() throws Exception {
        // The three rules differ only in the second field (type) and the third (noMac).
        for (String rule : new String[]{"1/1/1/het", "1/1/0/het", "1/0/1/het"}) {
            module(rule, BindMode.NORMAL).processScanResults(Arrays.asList(seen("AA:00:00:00:00:01", "het-x-5-1"),
                    seen("AA:00:00:00:00:02", "het-x-5-1")));
        }
        // delivered collects all three runs in loop order. MACs arrive as lowercase hex with the
        // colons dropped, and the all-F entry stands for folded devices.
        assertEquals(Arrays.asList("aa0000000002", "aa0000000001", "FFFFFFFFFFFF", "aa0000000001"), delivered);
    }
}
