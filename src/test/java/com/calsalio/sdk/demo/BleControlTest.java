package com.calsalio.sdk.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.open.lib.model.DeviceModel;
import com.calsalio.sdk.demo.ui.activity.device.BleCommonControlActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * A BLE device's screen over the SDK's BLE device control (control/DeviceDelegate).
 */
public class BleControlTest extends DemoTestBase {

    @Test
    public void connectsThroughTheDeviceControlAndShowsWhatItTells() throws Exception {
        DeviceModel band = GsonUtil.getInstance().getGson().fromJson("{\"deviceId\":\"" + BAND
                + "\",\"deviceName\":\"Band\",\"productId\":4001,\"macAddress\":\"C8:FD:19:00:00:31\",\"moduleType\":2}", DeviceModel.class);
        BleCommonControlActivity screen = open(BleCommonControlActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BleCommonControlActivity.class).putExtra("DeviceModel", band));
        assertTrue(texts(screen.getWindow().getDecorView()).startsWith("返回|Band|连接中…|"));
        TextView data = (TextView) screen.findViewById(R.id.ble_data);
        waitFor(() -> data.getText().length() > 0);
        assertEquals("no protocol for product 4001", data.getText().toString());
        screen.findViewById(R.id.ble_send).performClick();
        assertEquals("json is null.", toast());
    }
}
