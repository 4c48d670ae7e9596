/*
 * Sets up a Robolectric phone with an activity, Bluetooth LE support and a Wi-Fi connection to the
 * network home, then checks how the helpers read and follow it. wifiConnected changes Wi-Fi state
 * by updating the shadow ConnectivityManager and sending the connectivity broadcast, so listeners
 * hear it as they would on a device. The Bluetooth tests switch the shadow adapter on and off.
 * They check the enable request started for result, and the screen that module 1 starts from the
 * application, which answer then feeds a result. Every reported event goes into heard, and
 * assertions read it by position.
 */
package com.calsalio.bind.logic.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.calsalio.bind.logic.BindManager;
import com.calsalio.bind.logic.BindTestBase;
import com.calsalio.bind.logic.api.bind.DeviceBindManager;
import com.calsalio.bind.logic.api.bind.bean.ModuleType;
import com.calsalio.bind.logic.api.bind.config.ConfigListener;
import com.calsalio.bind.logic.api.bind.modules.ble.BleModuleBase;
import com.calsalio.bind.logic.bean.SSidInfoBean;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.bind.logic.utils.ConnectivityObservable;
import com.calsalio.bind.logic.utils.LocationPermissionHelper;
import com.calsalio.bind.logic.utils.ShadowBleActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone as binding sees it: the router's SSID, connectivity, the location permission,
 * Bluetooth readiness and the screen that asks to switch Bluetooth on.
 */
public class DeviceEnvironmentTest extends BindTestBase {

    private Activity activity;
    private BluetoothAdapter adapter;
    private final List<Object> heard = new ArrayList<>();

    @Before
    public void phone() {
        // setup takes the activity to resumed, so it can start activities for result in the
        // Bluetooth tests.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Declares Bluetooth LE support on the shadow package manager; the adapter taken next is
        // the one the enable and scan checks read.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        WifiInfo info = ShadowWifiInfo.newInstance();
        // WifiManager reports SSIDs inside double quotes, and the helper must hand back home
        // without them.
        shadowOf(info).setSSID("\"home\"");
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private void wifiConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the detailed and the plain state follow connected, for type TYPE_WIFI with the
        // network marked available.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // Receivers react to the broadcast rather than to the shadow values alone, and idling the
        // main looper delivers it before the method returns.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void routerSsidInfoIsSavedByBssidAndFollowsTheConnection() throws Exception {
        WifiSsidHelper helper = BindManager.getInstance().getSdkProduct();
        // Stores a password for the network now connected, which querySavedSsidInfo reads back at
        // once.
        helper.createSsidInfo("secret", true);
        assertEquals("secret", helper.querySavedSsidInfo().getPass());

        // The first answer arrives at once with the SSID, before any connectivity change.
        helper.loadSsidInfo(activity, heard::add, heard::add);
        assertEquals("home", ((SSidInfoBean) heard.get(0)).getSsid());
        // The broadcast is sent again on every poll in case the helper's receiver is not yet
        // registered; the wait ends once a second answer arrives.
        waitFor(() -> {
            wifiConnected(true);
            return heard.size() >= 2;
        });
        // The latest answer carries the password saved earlier for this network.
        assertEquals("secret", ((SSidInfoBean) heard.get(heard.size() - 1)).getPass());

        // After release, a disconnect must add nothing to heard.
        BindManager.getInstance().release();
        int before = heard.size();
        wifiConnected(false);
        // Fifty rounds of idling with 5 ms sleeps give any delivery from another thread time to
        // appear before the count is compared.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        assertEquals(before, heard.size());
    }

    @Test
    public void connectivityStreamTellsWhetherWifiIsUp() throws Exception {
        ConnectivityObservable.observe(activity).subscribe(heard::add);
        wifiConnected(true);
        wifiConnected(false);
        // Only the last two values are checked, since subscribing may also emit the state at that
        // moment.
        assertEquals(list(true, false), heard.subList(heard.size() - 2, heard.size()));
    }

    @Test
    public void locationPermissionIsAskedOnlyWhenLocationIsOn() {
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With both providers off and the permission denied, the answer is true.
        LocationPermissionHelper.requestLocationPermission(app, heard::add);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS on and the permission still denied the answer is false, and once the permission
        // is granted it is true again.
        LocationPermissionHelper.requestLocationPermission(app, heard::add);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationPermissionHelper.requestLocationPermission(app, heard::add);
        assertEquals(list(true, false, true), heard);
    }

    @Test
    public void bleReadinessAsksToSwitchBluetoothOnForBleModulesOnly() throws Exception {
        DeviceBindLogic logic = new DeviceBindLogic();
        shadowOf(adapter).setEnabled(false);
        // With the adapter off, module 16 is not ready, and the activity is asked to start the
        // system enable request with BLE_ENABLE_REQUEST_CODE.
        assertFalse(logic.isBleReady(activity, 16));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(DeviceBindLogic.BLE_ENABLE_REQUEST_CODE, request.requestCode);
        shadowOf(adapter).setEnabled(true);
        // With the adapter on, module 1 is ready but module 70 still is not.
        assertTrue(logic.isBleReady(activity, 1));
        assertFalse(logic.isBleReady(activity, 70));
    }

    @Test
    public void enableBluetoothScreenStartsTheScanOrReportsTheRefusal() throws Exception {
        shadowOf(adapter).setEnabled(false);
        BleModuleBase module = new BleModuleBase();
        DeviceBindManager.getInstance().registerModule(1, module);
        DeviceProductBean product = device(501, 1, null);
        // run is given the application context, so with Bluetooth off it launches
        // ShadowBleActivity and returns false.
        assertFalse(module.run(product, listener(), app));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ShadowBleActivity.class.getName(), started.getComponent().getClassName());
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A cancelled enable request reaches the listener's onError as "ble refuse", and the
        // screen finishes.
        ShadowBleActivity refused = answer(started, Activity.RESULT_CANCELED);
        assertEquals(list("ble refuse"), heard);
        assertTrue(refused.isFinishing());

        shadowOf(adapter).setEnabled(true);
        // The same intent opens a second screen; approving it with the adapter on registers
        // exactly one BLE scan.
        answer(started, Activity.RESULT_OK);
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        // Stops the scan this test started.
        module.stopConfig();
    }

    private ShadowBleActivity answer(Intent started, int result) {
        // Builds the screen from the started intent, checks that it asks for ACTION_REQUEST_ENABLE
        // for result, then feeds it the given result code with no data intent.
        ActivityController<ShadowBleActivity> controller = Robolectric.buildActivity(ShadowBleActivity.class, started).setup();
        ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(controller.get()).receiveResult(request.intent, result, null);
        return controller.get();
    }

    private ConfigListener<DeviceProductBean> listener() {
        return new ConfigListener<DeviceProductBean>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onStatus(ModuleType moduleType) {
            }

            @Override
            public void onResult(DeviceProductBean... t) {
            }

            @Override
            public void onError(Throwable throwable) {
                // Only errors are recorded, and the other callbacks do nothing.
                heard.add(throwable.getMessage());
            }

            @Override
            public void onComplete() {
            }
        };
    }
}
