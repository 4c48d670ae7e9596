package com.calsalio.sdk.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import com.calsalio.basic.base.RxManage;
import com.calsalio.bind.logic.api.bind.DeviceBindManager;
import com.calsalio.bind.logic.api.bind.config.ConfigListener;
import com.calsalio.bind.logic.api.bind.config.ResultCallback;
import com.calsalio.bind.logic.api.bind.config.stage.ConfigStage;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.sdk.demo.ui.activity.bind.DeviceScanActivity;
import com.calsalio.sdk.demo.ui.activity.bind.DeviceTypeActivity;
import com.calsalio.udp.core.Utils.NetSettings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The bind flow: the catalog's types, a type's products, the scan for the product's devices and
 * the bind of the one picked (DeviceBindLogic), told to the app as "device_bind".
 */
public class BindScreensTest extends DemoTestBase {
    private static final String MAC = "AA:BB:CC:00:00:09";

    /** Taps the only row of the screen's list and returns the screen it opens. */
    private static Intent pick(Activity screen, int listId) throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(listId);
        // Waits for exactly one row, because the test relies on the trimmed catalog leaving one
        // choice.
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // getNextStartedActivity takes the intent off the queue, so each pick consumes the
        // activity start it waited for.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void bindsADeviceFoundForTheProductPicked() throws Exception {
        NetSettings.broadcastAddress = "127.0.0.1";
        NetSettings.deviceIp = "127.0.0.1";
        // Port 0 lets the system pick any free local port.
        NetSettings.localPort = 0;
        // The location permissions are granted before the scan screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Removing the second product leaves one row in each list. Setting moduleId 10 ties the
        // remaining product to the Lamp registered below.
        cloud.state.products.remove(1);
        cloud.state.products.get(0).put("moduleId", 10);

        DeviceTypeActivity types = open(DeviceTypeActivity.class, null);
        Intent type = pick(types, R.id.device_type_list);
        assertTrue(texts(types.findViewById(R.id.device_type_list)).startsWith("Lights|"));
        assertEquals("7", type.getStringExtra("deviceTypeId"));
        DeviceTypeActivity products = open(DeviceTypeActivity.class, type);
        Intent product = pick(products, R.id.device_type_list);
        assertEquals("Desk lamp|LAMP-1|", texts(products.findViewById(R.id.device_type_list)));

        DeviceScanActivity scan = open(DeviceScanActivity.class, product);
        // Lamp is registered after the scan screen opens but before the scan is tapped.
        DeviceBindManager.getInstance().registerModule(10, new Lamp());
        ((EditText) scan.findViewById(R.id.bind_ssid)).setText("home");
        ((EditText) scan.findViewById(R.id.bind_password)).setText("secret");
        scan.findViewById(R.id.bind_scan).performClick();
        RecyclerView found = (RecyclerView) scan.findViewById(R.id.bind_found_list);
        waitFor(() -> found.getChildCount() == 1);
        assertEquals("Desk lamp|mac:" + MAC + "|", texts(found));

        List<Object> bound = new ArrayList<>();
        // The listener is registered before the tap so that the bind event cannot be missed, and
        // removed afterwards.
        RxManage.getInstance().register("device_bind", bound::add);
        found.getChildAt(0).performClick();
        waitFor(() -> !bound.isEmpty());
        RxManage.getInstance().unregister("device_bind");
        Map<String, Object> device = device((String) bound.get(0));
        assertEquals(MAC, device.get("macAddress"));
        assertEquals(ada.userId, device.get("userId"));
        ListView boundList = (ListView) scan.findViewById(R.id.bind_bound_list);
        assertEquals("Desk lamp|" + MAC + "|", texts(boundList.getAdapter().getView(0, null, boundList)));
        // texts joins the view's texts with "|", and those separators are stripped before
        // comparing the state text.
        assertEquals("绑定成功", texts(scan.findViewById(R.id.bind_state)).replace("|", ""));
    }

    /** A lamp on the LAN that the product's scan finds. */
    private static class Lamp implements ConfigStage<DeviceProductBean> {
        @Override
        public boolean run(DeviceProductBean product, ConfigListener<DeviceProductBean> callback, Context context, Object extra) {
            // Clones the product, gives the copy the test MAC, reports it through onResult, and
            // returns true; the remaining stage methods do nothing.
            DeviceProductBean lamp = product.clone();
            lamp.setDeviceMacAddr(MAC);
            callback.onResult(lamp);
            return true;
        }

        @Override
        public void start(ResultCallback<DeviceProductBean> callback, DeviceProductBean data) {
        }

        @Override
        public void reset() {
        }

        @Override
        public int getModuleId() {
            // Matches both the id used in registerModule and the product's moduleId.
            return 10;
        }

        @Override
        public void startConfig() {
        }

        @Override
        public void stopConfig() {
        }
    }
}
