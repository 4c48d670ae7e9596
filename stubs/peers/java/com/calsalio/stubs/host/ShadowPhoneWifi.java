package com.calsalio.stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.IOException;
import java.net.InetAddress;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The phone's Wi-Fi under Robolectric (a host piece, used with @Config(shadows)): Robolectric's
 * WifiManager shadow, whose scan results are the hotspots around, with joining added. Enabling a
 * configured network joins it: it becomes the connection (its SSID, a BSSID, the address 127.0.0.1)
 * and a NETWORK_STATE_CHANGED broadcast says so. internet() stands for the internet: a page on
 * 127.0.0.1 that answers 200 while the phone is on the router and 503 on any other network.
 */
@Implements(WifiManager.class)
public class ShadowPhoneWifi extends ShadowWifiManager {

    @Implementation
    @Override
    protected boolean enableNetwork(int netId, boolean attemptConnect) {
        boolean enabled = super.enableNetwork(netId, attemptConnect);
        WifiConfiguration config = getWifiConfiguration(netId);
        if (enabled && config != null && config.SSID != null) {
            join(RuntimeEnvironment.getApplication(), config.SSID.replace("\"", ""));
        }
        return enabled;
    }

    /** Puts the phone on the network ssid. */
    public static void join(Context context, String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        try {
            shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        shadowOf((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
    }

    /** A hotspot in range (an open one when capabilities is "[ESS]"). */
    public static ScanResult hotspot(String ssid, String bssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = capabilities;
        result.level = -40;
        return result;
    }

    /** The internet as the phone sees it: reachable only from the network routerSsid. */
    public static MockWebServer internet(final Context context, final String routerSsid) throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                WifiInfo info = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                boolean online = info != null && info.getSSID() != null && routerSsid.equals(info.getSSID().replace("\"", ""));
                return new MockResponse().setResponseCode(online ? 200 : 503);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return server;
    }
}
