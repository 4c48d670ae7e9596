/*
 * Static BLE helpers: checks whether BLE is supported and on, whether location is on, and finds
 * the adapter.
 */
package com.calsalio.bluetoothbase.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.calsalio.open.lib.control.manager.observer.DeviceObserverHub;

public class BleUtil {

    public static boolean isSupportBle(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean isBleEnable(Context context) {
        BluetoothAdapter adapter = getAdapter(context);
        return adapter != null && adapter.isEnabled();
    }

    public static boolean isLocationOpen(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // True when either the GPS or the network provider is on.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * The MAC as XX:XX:XX:XX:XX:XX (case kept), or null when it is not one.
     */
    public static String convertValidMac(String mac) {
        return DeviceObserverHub.normalizeMacAddress(mac);
    }

    public static BluetoothAdapter getAdapter(Context context) {
        BluetoothManager manager = context == null ? null : (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // With a null context or no Bluetooth service, falls back to
        // BluetoothAdapter.getDefaultAdapter(), which may itself be null.
        return manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
    }
}
