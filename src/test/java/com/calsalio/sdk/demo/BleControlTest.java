package com.calsalio.sdk.demo;

import static com.calsalio.basic.ViewTrees.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.bluetoothoperate.manager.BluetoothDeviceManager;
import com.calsalio.h5.sdk.biz.H5JavascriptBridge;
import com.calsalio.open.lib.model.DeviceModel;
import com.calsalio.sdk.demo.ui.activity.device.BleCommonControlActivity;
import com.calsalio.sdk.demo.ui.activity.device.H5ControlLedActivity;
import com.calsalio.stubs.ble.StandInBleDevice;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * A BLE device's screen over the SDK's BLE device control (control/DeviceDelegate), with its
 * product's protocol from the cloud and the band a stand-in BLE device; and the band's H5 page
 * reading it.
 */
public class BleControlTest extends DemoTestBase {
    private static final String MAC = "C8:FD:19:00:00:31";

    private StandInBleDevice device;
    private DeviceModel band;

    @Before
    public void theBandAndItsProtocol() {
        cloud.state.products.add(map("productId", 6001, "productName", "Band", "deviceTypeId", 16, "deviceSubtypeId", 1,
                "protocol", "<protocols productId=\"6001\" deviceType=\"16\" deviceSubtype=\"1\" date=\"20240501\"><protocol version=\"1\">"
                        + "<packet command=\"64 41024 41025 41015\"><field name=\"power\" length=\"1\"/></packet></protocol></protocols>"));
        device = new StandInBleDevice(MAC, "het-16-1-ctl", true).install(RuntimeEnvironment.getApplication(), new byte[19]);
        band = GsonUtil.getInstance().getGson().fromJson("{\"deviceId\":\"" + BAND + "\",\"deviceName\":\"Band\",\"productId\":6001,"
                + "\"deviceTypeId\":16,\"deviceSubtypeId\":1,\"macAddress\":\"" + MAC + "\",\"moduleType\":2}", DeviceModel.class);
    }

    @Test
    public void connectsSendsAndShowsWhatTheDeviceTells() throws Exception {
        BleCommonControlActivity screen = open(BleCommonControlActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BleCommonControlActivity.class).putExtra("DeviceModel", band));
        assertTrue(texts(screen.getWindow().getDecorView()).startsWith("返回|Band|"));
        TextView status = (TextView) screen.findViewById(R.id.ble_status);
        waitFor(() -> "在线".contentEquals(status.getText()));

        screen.findViewById(R.id.ble_send).performClick();
        assertEquals("json is null.", toast());
        ((EditText) screen.findViewById(R.id.ble_command)).setText("{\"power\":1}");
        // past the control's 1 s send throttle
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        screen.findViewById(R.id.ble_send).performClick();
        TextView data = (TextView) screen.findViewById(R.id.ble_data);
        waitFor(() -> "已发送".equals(toast()) && data.getText().toString().contains("\"power\":1"));
        assertTrue(device.getReceivedCommands().contains(0x0041));
        screen.finish();
        BluetoothDeviceManager.getInstance().disconnect(MAC);
    }

    /**
     * The band's H5 page reads the band's real-time data and its history through the same control,
     * on an app that had set up no BLE before.
     */
    @Test
    public void theBandsH5PageReadsItsRealTimeDataAndHistory() throws Exception {
        ReflectionHelpers.setField(BluetoothDeviceManager.getInstance(), "context", null);
        H5ControlLedActivity page = open(H5ControlLedActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), H5ControlLedActivity.class).putExtra("DeviceModel", band));
        ShadowWebView web = shadowOf((android.webkit.WebView) find(page.getWindow().getDecorView()).getView());
        waitFor(() -> (host + "h5/6001/index.html").equals(web.getLastLoadedUrl()) && device.getReceivedCommands().contains(0x0001));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        H5JavascriptBridge js = (H5JavascriptBridge) web.getJavascriptInterface("bindJavaScript");
        js.getBLERealTimeData("r1", "r2");
        waitFor(() -> web.getLastLoadedUrl().endsWith("'r1')"));
        assertEquals("javascript:webInterface.getBLERealTimeDataResponse('{\\u0022power\\u0022:0}','r1')", web.getLastLoadedUrl());
        device.addHistory(new byte[]{7, 7});
        device.addHistory(new byte[]{8, 8});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        js.getBLEHistoryData("h1", "h2", "h3");
        waitFor(() -> web.getLastLoadedUrl().endsWith("'h1')"));
        assertEquals("javascript:webInterface.getBLEHistoryDataResponse('null','h1')", web.getLastLoadedUrl());
        assertArrayEquals(new byte[]{7, 7, 8, 8}, (byte[]) cloud.state.records.get(0).get("bytes"));
        page.finish();
        BluetoothDeviceManager.getInstance().disconnect(MAC);
    }
}
