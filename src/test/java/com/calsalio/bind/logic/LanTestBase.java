/*
 * Base for the LAN bind tests. Before each test it starts the LAN and radio receivers and an
 * internet server reached through the router, then points the bind code's ports and check URL at
 * them. It also joins the phone to "home" and sets the hotspots in range. After each test it stops
 * the bind managers and closes the servers. logic() wires the SDK's bind logic to the shared
 * recorder and found list, and scanAndBind runs the scan-then-bind path on top of it.
 */
package com.calsalio.bind.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.calsalio.bind.logic.api.bind.DeviceBindManager;
import com.calsalio.bind.logic.api.bind.modules.smartlink2.UdpBroadcaster;
import com.calsalio.bind.logic.bean.SSidInfoBean;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.bind.logic.sdk.DeviceBindLogic;
import com.calsalio.bind.logic.sdk.callback.ScanCallback;
import com.calsalio.stubs.host.ShadowPhoneWifi;
import com.calsalio.stubs.lan.LinkReceiver;
import com.calsalio.stubs.lan.StandInLan;
import com.calsalio.udp.core.Utils.NetSettings;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockWebServer;

/**
 * The phone on its router "home" (password "12345678"), the stand-in LAN with its devices' radio,
 * and the internet that only the router reaches; every address of the binding points at them.
 */
@Config(shadows = ShadowPhoneWifi.class)
public abstract class LanTestBase extends BindTestBase {

    protected static final String SSID = "home", PASS = "12345678";
    protected StandInLan lan;
    protected LinkReceiver air;
    protected Activity activity;
    protected final Recorder recorder = new Recorder();
    /**
     * Holds the devices reported by the scan callback, in the order they arrive.
     */
    protected final List<DeviceProductBean> found = new ArrayList<>();
    protected volatile String scanError;
    private MockWebServer internet;

    @Before
    public void startLan() throws Exception {
        lan = new StandInLan();
        air = new LinkReceiver(lan);
        internet = ShadowPhoneWifi.internet(app, SSID);
        // The LAN and radio ports are taken from the servers just started.
        NetSettings.lanPort = lan.port();
        NetSettings.smartLinkPort = air.smartLinkPort();
        NetSettings.nativeLinkPort = air.nativePort();
        // These two library classes keep their own static ports, which are pointed at the receiver
        // too.
        com.realtek.simpleconfiglib.b.port = air.realtekPort();
        com.hiflying.smartlink.v7.a_2.port = air.hiflyingPort();
        NetSettings.internetCheckUrl = internet.url("/").toString();
        ShadowPhoneWifi.join(app, SSID);
        hotspots();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopLan() throws Exception {
        // The bind managers and the broadcaster are stopped first, then the receivers and servers
        // they talk to are closed.
        BindManager.getInstance().release();
        DeviceBindManager.getInstance().stopConfig();
        DeviceBindManager.getInstance().releaseSmartLink(app);
        UdpBroadcaster.getInstance().stop();
        air.close();
        lan.close();
        internet.shutdown();
    }

    /** The networks in range: the router and the given hotspots. */
    protected void hotspots(ScanResult... hotspots) {
        List<ScanResult> all = new ArrayList<>(Arrays.asList(hotspots));
        // The router is always added after any given hotspots.
        all.add(ShadowPhoneWifi.hotspot(SSID, "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(all);
    }

    /** The SDK's bind logic with this test's callbacks. */
    protected DeviceBindLogic logic() {
        DeviceBindLogic logic = BindManager.getInstance().getSdkAccount();
        logic.setBindCallback(recorder);
        // Scan progress is ignored. Found devices are collected, and a failure message is kept.
        logic.setScanCallback(new ScanCallback() {
            @Override
            public void onDevicesFound(DeviceProductBean... devices) {
                found.addAll(Arrays.asList(devices));
            }

            @Override
            public void onFailure(String error) {
                scanError = error;
            }

            @Override
            public void onProgress(int progress) {
            }
        });
        return logic;
    }

    /** Scans for product's devices on the router, binds the first one found and returns it. */
    protected DeviceProductBean scanAndBind(DeviceProductBean product) throws Exception {
        DeviceBindLogic logic = logic();
        // startBind begins with a scan, and the test waits until a device is found or the scan
        // fails.
        logic.startBind(activity, product, new SSidInfoBean(SSID, PASS));
        waitFor(() -> !found.isEmpty() || scanError != null);
        assertNull(scanError);
        // Only the first device found is bound.
        DeviceProductBean device = found.get(0);
        logic.startDeviceBind(device);
        // The wait ends once the recorder has a device or an error, and an error fails the test.
        waitFor(recorder::done);
        assertNull(recorder.error);
        return device;
    }

    /** Nothing more is counted once what is under way has landed: the count stays put for 1.5 s. */
    protected static void assertQuiet(Callable<Integer> count) throws Exception {
        // The first 300 ms let work already under way finish before the count is taken.
        Thread.sleep(300);
        int before = count.call();
        Thread.sleep(1500);
        // Any change during the next 1500 ms fails the assertion.
        assertEquals(before, (int) count.call());
    }

    /** A product of type 5/1 (product 501) bound through module. */
    protected static DeviceProductBean product(int module, String radioCastName) {
        // Builds product 501 with no mac; the scan is what finds the device.
        DeviceProductBean product = device(501, module, null);
        product.setRadioCastName(radioCastName);
        return product;
    }
}
