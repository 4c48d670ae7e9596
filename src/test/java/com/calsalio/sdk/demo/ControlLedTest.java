package com.calsalio.sdk.demo;

import static com.calsalio.basic.ViewTrees.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calsalio.basic.base.RxManage;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.h5.sdk.biz.H5JavascriptBridge;
import com.calsalio.open.lib.api2.DeviceApi;
import com.calsalio.open.lib.control.ControlTestBase;
import com.calsalio.open.lib.model.DeviceModel;
import com.calsalio.sdk.demo.ui.activity.device.ControlLedActivity;
import com.calsalio.sdk.demo.ui.activity.device.H5ControlLedActivity;
import com.calsalio.stubs.cloud.ControlRoutes;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The LED's screen over the demo's device control (DeviceControlDelegate) through the cloud and its
 * pushes: online, switched on, dimmed, and a device the user no longer has told to the app; and its
 * H5 page over the same control.
 */
public class ControlLedTest extends ControlTestBase {

    @Override
    protected String mac() {
        return "ACCF23000009";
    }

    private String config() {
        return cloud.state.deviceData.get(cloud.state.deviceData.size() - 1).get("data").toString();
    }

    private <A extends Activity> ActivityController<A> open(Class<A> screen) {
        DeviceModel led = GsonUtil.getInstance().toObject(GsonUtil.getInstance().toJson(cloud.state.devices.get(LED)), DeviceModel.class);
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("DeviceModel", led)).setup();
    }

    @Test
    public void showsTheLedAndSwitchesAndDimsIt() throws Exception {
        ControlLedActivity screen = open(ControlLedActivity.class).get();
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

    /** The LED's H5 page: what the device tells reaches the page, and the page's commands reach the device. */
    @Test
    @Config(shadows = PageScripts.class)
    public void theH5PageControlsTheLedOverTheCloudAndTheLan() throws Exception {
        lan.setSilent(true);
        ActivityController<H5ControlLedActivity> page = open(H5ControlLedActivity.class);
        H5JavascriptBridge js = (H5JavascriptBridge) shadowOf((android.webkit.WebView) find(page.get().getWindow().getDecorView()).getView())
                .getJavascriptInterface("bindJavaScript");
        pushUntil(() -> ControlRoutes.report(cloud, LED, "run", "{\"minutesOn\":5}"), () -> scripted("repaint('{\\u0022minutesOn\\u0022:5}')"));
        pushUntil(() -> ControlRoutes.online(cloud, LED, 2), () -> scripted("repaint('{\\u0022onlineStatus\\u0022:2}')"));
        js.send("{\"lightness\":40}", "s1", "e1");
        await(() -> scripted("error('{\\u0022code\\u0022:100022006,"));
        js.send("", "s0", "e0");
        await(() -> scripted("error('{\\u0022code\\u0022:-1,\\u0022msg\\u0022:\\u0022json is null\\u0022}','e0')"));

        ControlRoutes.online(cloud, LED, 1);
        js.send("{\"lightness\":40}", "s2", "e2");
        await(() -> scripted("success('0','s2')") && scripted("repaint('{\\u0022lightness\\u0022:40}')"));
        assertTrue(config().contains("\"lightness\":40"));

        lan.setSilent(false);
        pass(3);
        await(DeviceApi.getInstance()::isDeviceConnected);
        js.send("{\"lightness\":40}", "s3", "e3");
        await(() -> scripted("success('0','s3')") && Long.valueOf(40).equals(lan.values.get("lightness")));
        page.destroy();
        assertFalse(DeviceApi.getInstance().isDeviceConnected());
    }

    private static boolean scripted(String call) {
        for (String url : PageScripts.urls) {
            if (url.startsWith("javascript:webInterface." + call)) {
                return true;
            }
        }
        return false;
    }

    /** The web view, keeping every script handed to the page. */
    @Implements(android.webkit.WebView.class)
    public static class PageScripts extends ShadowWebView {
        static final List<String> urls = new CopyOnWriteArrayList<>();

        @Override
        @Implementation
        protected void loadUrl(String url) {
            urls.add(url);
            super.loadUrl(url);
        }
    }
}
