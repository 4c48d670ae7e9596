package com.calsalio.sdk.demo;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calsalio.basic.Await;
import com.calsalio.open.lib.OpenTestBase;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The stand-in cloud of the open API's tests (Ada signed in, her lamp "30001") with three of Bob's
 * devices shared with Ada: an LED (type 14, subtype 3), a BLE band (module type 2) and a fan.
 */
public abstract class DemoTestBase extends OpenTestBase {
    protected static final String LED = "40001";
    protected static final String BAND = "40002";
    protected static final String FAN = "40003";

    @Before
    public void shareBobsDevices() {
        bobsDevice(LED, "LED", 14, 3, 1, "AA:BB:CC:00:00:02");
        bobsDevice(BAND, "Band", 16, 1, 2, "C8:FD:19:00:00:31");
        bobsDevice(FAN, "Fan", 8, 1, 1, "AA:BB:CC:00:00:03");
    }

    private void bobsDevice(String id, String name, int type, int subtype, int moduleType, String mac) {
        cloud.state.devices.put(id, map("deviceId", id, "macAddress", mac, "userId", bob.userId, "deviceName", name,
                "productId", 4001, "deviceTypeId", type, "deviceSubtypeId", subtype, "moduleType", moduleType, "onlineStatus", 1));
        cloud.state.shares.add(map("shareId", "s" + id, "deviceId", id, "ownerId", bob.userId, "userId", ada.userId,
                "account", ada.account, "permission", "1", "status", "accepted"));
    }

    protected static <A extends Activity> A open(Class<A> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().visible().get();
    }

    /** Runs the main looper until done is true (at most 10 s). */
    protected static void waitFor(BooleanSupplier done) throws Exception {
        assertTrue("timed out", Await.until(2000, done));
    }

    /** The texts of the visible text views under view, in order. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                out.append(((TextView) view).getText()).append('|');
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    out.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return out.toString();
    }

    /** The text of the last toast (the SDK's toast layout), or null. */
    protected static String toast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(com.calsalio.ui.sdk.R.id.toast_text)).getText().toString();
    }

    protected Map<String, Object> device(String id) {
        return cloud.state.devices.get(id);
    }
}
