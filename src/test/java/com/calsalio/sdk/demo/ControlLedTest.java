package com.calsalio.sdk.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calsalio.basic.base.RxManage;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.open.lib.control.ControlTestBase;
import com.calsalio.open.lib.model.DeviceModel;
import com.calsalio.sdk.demo.ui.activity.device.ControlLedActivity;
import com.calsalio.stubs.cloud.ControlRoutes;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The LED's screen over the demo's device control (DeviceControlDelegate) through the cloud and its
 * pushes: online, switched on, dimmed, and a device the user no longer has told to the app.
 */
public class ControlLedTest extends ControlTestBase {

    @Override
    protected String mac() {
        return "ACCF23000009";
    }

    private String config() {
        return cloud.state.deviceData.get(cloud.state.deviceData.size() - 1).get("data").toString();
    }

    @Test
    public void showsTheLedAndSwitchesAndDimsIt() throws Exception {
        DeviceModel led = GsonUtil.getInstance().toObject(GsonUtil.getInstance().toJson(cloud.state.devices.get(LED)), DeviceModel.class);
        ControlLedActivity screen = Robolectric.buildActivity(ControlLedActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ControlLedActivity.class).putExtra("DeviceModel", led)).setup().get();
        assertEquals("LED", ((TextView) screen.getTopBar().getChildAt(1)).getText().toString());
        TextView status = (TextView) screen.findViewById(R.id.led_status);
        TextView config = (TextView) screen.findViewById(R.id.led_config);
        pushUntil(() -> ControlRoutes.online(cloud, LED, 1), () -> "在线".contentEquals(status.getText()));

        screen.findViewById(R.id.led_switch).performClick();
        await(() -> config.getText().toString().contains("switchStatus='0', lightness='1'"));
        assertEquals("{\"switchStatus\":\"0\"}", config());

        pass(1);
        SeekBar lightness = (SeekBar) screen.findViewById(R.id.led_lightness);
        lightness.setProgress(80);
        shadowOf(lightness).getOnSeekBarChangeListener().onStopTrackingTouch(lightness);
        pass(1);
        await(() -> config.getText().toString().contains("switchStatus='0', lightness='80'"));
        assertTrue(config().contains("\"lightness\":\"80\""));

        List<Object> gone = new ArrayList<>();
        RxManage.getInstance().register("not_exist_device", gone::add);
        cloud.state.devices.get(LED).put("userId", bob.userId);
        screen.findViewById(R.id.led_switch).performClick();
        pass(1);
        await(() -> !gone.isEmpty());
        RxManage.getInstance().unregister("not_exist_device");
        assertEquals(LED, gone.get(0));
        screen.finish();
    }
}
