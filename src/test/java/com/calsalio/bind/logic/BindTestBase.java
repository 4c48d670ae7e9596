/*
 * Base for the bind tests. Before each test it points the bind layer's network settings at this
 * machine and grants storage and location permissions. It then registers the SDK's model classes,
 * starts its database, logs in and adds one device type with two products to the cloud's
 * catalogue. The static helpers build product maps, DeviceProductBean values, ordered maps and
 * lists for these fixtures. Recorder keeps what a bind reports, so a test can wait on its done().
 */
package com.calsalio.bind.logic;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.calsalio.basic.AppDelegate;
import com.calsalio.basic.Await;
import com.calsalio.basic.CloudTestBase;
import com.calsalio.basic.model.DeviceBean;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.bind.logic.sdk.callback.BindCallback;
import com.calsalio.udp.core.Utils.NetSettings;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The stand-in cloud with a logged-in user and a small catalogue, the SDK's database and
 * permissions, and every LAN address of the binding pointed at this machine.
 */
public abstract class BindTestBase extends CloudTestBase {

    /**
     * This is the application Robolectric runs, set in startBind.
     */
    protected Application app;

    @Before
    public void startBind() {
        // Broadcasts and device addresses go to loopback, so listeners on this machine receive
        // them.
        NetSettings.broadcastAddress = "127.0.0.1";
        NetSettings.deviceIp = "127.0.0.1";
        NetSettings.localPort = 0;
        // Internet checks go to the test cloud's host.
        NetSettings.internetCheckUrl = host;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // The model classes are registered before initActiveAndroid starts the database.
        BindManager.getInstance().registerModelClasses();
        AppDelegate.initActiveAndroid();
        // The catalogue is written into cloud.state directly, not through calls.
        loggedIn();
        // type 5 "Lamp": product 501 (module 10) directly, brand 7 with product 502 (module 70)
        Map<String, Object> lamp = product(501, 5, 1, 7, 10);
        lamp.put("productCode", "LAMP-1");
        lamp.put("barCode", "6901234567892");
        // The brand entry nests its own product list, which holds product 502 with subtype 2.
        Map<String, Object> brand = map("brandId", 7, "brandName", "Calsalio", "product", list(product(502, 5, 2, 7, 70)));
        cloud.state.deviceTypes.add(map("deviceTypeId", 5, "deviceTypeName", "Lamp", "deviceIcon", "lamp.png",
                "product", list(lamp), "brand", list(brand)));
    }

    protected static Map<String, Object> product(int productId, int type, int subtype, int brand, int moduleId) {
        // Every product gets bindType 1 and radioCastName "calsalio".
        return map("productId", productId, "productName", "P" + productId, "deviceTypeId", type, "deviceSubtypeId", subtype,
                "brandId", brand, "moduleId", moduleId, "bindType", 1, "radioCastName", "calsalio");
    }

    /**
     * Builds a bind candidate of type 5, subtype 1 and brand 7. mac may be null when only the
     * product matters.
     */
    protected static DeviceProductBean device(int productId, int moduleId, String mac) {
        DeviceProductBean bean = new DeviceProductBean();
        bean.setProductId(productId);
        bean.setModuleId(moduleId);
        bean.setDeviceTypeId(5);
        bean.setDeviceSubtypeId(1);
        bean.setBrandId(7);
        bean.setDeviceMacAddr(mac);
        return bean;
    }

    /**
     * Takes key, value, key, value and so on. Keys must be Strings, and an odd count throws
     * ArrayIndexOutOfBoundsException at the last key. LinkedHashMap keeps the given order.
     */
    protected static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    protected static List<Object> list(Object... items) {
        // Returns a mutable copy, so fixtures can be added to later.
        return new ArrayList<>(Arrays.asList(items));
    }

    /** Runs the main looper until done is true (at most 10 s). */
    protected static void waitFor(BooleanSupplier done) throws Exception {
        Await.until(2000, done);
    }

    /** A BindCallback that keeps what it is told. */
    protected static class Recorder implements BindCallback {
        public Recorder() {
        }

        public final List<Integer> steps = new ArrayList<>();
        /**
         * Marked volatile because the callbacks may run on another thread than the waiting test.
         */
        public volatile DeviceBean device;
        public volatile String error;

        @Override
        public void onProgress(int progress) {
            steps.add(progress);
        }

        @Override
        public void onSuccess(DeviceBean deviceBean) {
            device = deviceBean;
        }

        @Override
        public void onFailure(String error) {
            this.error = error;
        }

        /**
         * True once onSuccess or onFailure has run. A success with a null bean does not count.
         */
        public boolean done() {
            return device != null || error != null;
        }
    }
}
