/*
 * Drives the bind logic and the device bind hub against the fake cloud and looper from
 * BindTestBase, with one Recorder collecting every callback. Each test builds a DeviceBindLogic
 * wired to that recorder, starts a bind, waits for the recorder to finish, then checks the error,
 * the bound device and what the cloud received. Timeouts come from idling the Robolectric main
 * looper, so no real time passes. Modules 97 and 98 are registered with the local Stage, whose
 * start either fails at once or never answers.
 */
package com.calsalio.bind.logic.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;

import com.calsalio.bind.logic.BindManager;
import com.calsalio.bind.logic.BindTestBase;
import com.calsalio.bind.logic.api.bind.DeviceBindManager;
import com.calsalio.bind.logic.api.bind.bean.ModuleType;
import com.calsalio.bind.logic.api.bind.config.ConfigChecker;
import com.calsalio.bind.logic.api.bind.config.ConfigListener;
import com.calsalio.bind.logic.api.bind.config.ResultCallback;
import com.calsalio.bind.logic.api.bind.config.stage.ConfigStage;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * Binding without a device step (by MAC or IMEI, a chosen device), restart, retry, stop and
 * timeouts, and the hub's module registry.
 */
public class BindFlowTest extends BindTestBase {

    /**
     * Every logic built by logic() shares this one instance, so error, device and steps hold
     * whatever the last bind reported; the restart test clears error by hand before binding again.
     */
    private final Recorder recorder = new Recorder();

    private DeviceBindLogic logic() {
        DeviceBindLogic logic = new DeviceBindLogic();
        logic.setBindCallback(recorder);
        return logic;
    }

    @Test
    public void serverOnlyBindByMacOrImei() throws Exception {
        // A bind with no device step: the product goes straight to the cloud, keyed by its MAC.
        logic().bindByMacOrImei(device(501, 10, "AA0000000021"));
        waitFor(recorder::done);
        assertNull(recorder.error);
        // The user key handed back must equal the one the fake cloud stored under that device id,
        // and the MAC must reach the cloud as the mac parameter.
        assertEquals(cloud.state.devices.get(recorder.device.getDeviceId()).get("userKey"), recorder.device.getUserKey());
        assertEquals("AA0000000021", cloud.last.params.get("mac"));
    }

    @Test
    public void chosenDeviceIsBoundThroughItsBindTask() throws Exception {
        logic().bindDevice(device(501, 10, "AA0000000022"));
        waitFor(recorder::done);
        assertNull(recorder.error);
        assertEquals("AA0000000022", recorder.device.getMacAddress());
        // For a chosen device, the recorder's steps must hold exactly one entry, 2.
        assertEquals(list(2), new ArrayList<Object>(recorder.steps));
    }

    @Test
    public void restartRetryStopAndTimeouts() throws Exception {
        DeviceBindLogic logic = logic();
        try {
            // start restarts the last target, so with none set yet it throws "targetDevice is
            // null".
            logic.start();
            fail("no target to restart");
        } catch (Exception expected) {
            assertEquals("targetDevice is null", expected.getMessage());
        }
        logic.setConnectTimeout(3);
        logic.setBindTimeout(5);
        // The logic was given 3 and 5, yet the hub still reports 10 for both values.
        assertEquals(10, DeviceBindManager.getInstance().getConnectTimeout());
        assertEquals(10, DeviceBindManager.getInstance().getBindTimeout());

        DeviceBindManager.getInstance().registerModule(98, new Stage(98, false));
        // Module 98's stage never calls back, so this bind can only end through the connect
        // timeout.
        logic.retryBind(device(501, 98, "AA0000000023"));
        logic.stop();
        // Eleven seconds on the looper is past the hub's 10 second connect timeout, yet no error
        // may come because stop ran first.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertNull(recorder.error);
        // The restart reuses the MAC and module 98 from retryBind, so the same silent stage runs
        // until "connect timeout" is reported.
        logic.start();
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertEquals("connect timeout", recorder.error);

        recorder.error = null;
        // init registers the built-in modules, so module 47 can now complete the retry with the
        // same MAC.
        BindManager.getInstance().init();
        logic.retryBind(device(501, 47, "AA0000000023"));
        waitFor(recorder::done);
        assertEquals("AA0000000023", recorder.device.getMacAddress());
    }

    @Test
    public void sdkStartRegistersTheModulesTheHubDoesNotBuild() throws Exception {
        BindManager.getInstance().init();
        final List<DeviceProductBean> accepted = new ArrayList<>();
        // Each id is routed once, and accept adds the product and returns true; four accepted
        // products therefore mean every id had a module after init.
        for (int module : new int[]{4, 10, 15, 47}) {
            DeviceBindManager.getInstance().routeBind(device(501, module, null), new ConfigChecker<DeviceProductBean>() {
                @Override
                public boolean accept(DeviceProductBean product) {
                    return accepted.add(product);
                }

                @Override
                public boolean acceptWithError(DeviceProductBean product, Throwable throwable) {
                    return false;
                }
            });
        }
        assertEquals(4, accepted.size());
        // The fourth product, routed to module 47, comes back marked WIFI.
        assertEquals(ModuleType.WIFI, accepted.get(3).getModuleType());
        // An AP module built directly reports module id 28.
        assertEquals(28, new com.calsalio.ap.ApModuleImpl(app).getModuleId());
    }

    @Test
    public void hubReportsAStagesFailureWithTheProduct() throws Exception {
        DeviceBindManager.getInstance().registerModule(97, new Stage(97, true));
        final DeviceProductBean product = device(501, 97, null);
        final List<Object> errors = new ArrayList<>();
        DeviceBindManager.getInstance().routeBind(product, new ConfigChecker<DeviceProductBean>() {
            @Override
            public boolean accept(DeviceProductBean product) {
                return false;
            }

            @Override
            public boolean acceptWithError(DeviceProductBean failed, Throwable throwable) {
                errors.add(failed);
                // Records the failed product, then the message; add returns true, and that is the
                // value handed back to the hub.
                return errors.add(throwable.getMessage());
            }
        });
        // The hub passes the very product it was given, and it also sets that product's module
        // type to AP.
        assertSame(product, errors.get(0));
        assertEquals("no hotspot", errors.get(1));
        assertEquals(ModuleType.AP, product.getModuleType());
    }

    /** A config stage that answers start with a failure, or not at all. */
    private static class Stage implements ConfigStage<DeviceProductBean> {
        private final int id;
        private final boolean fail;

        Stage(int id, boolean fail) {
            this.id = id;
            this.fail = fail;
        }

        @Override
        public void start(ResultCallback<DeviceProductBean> callback, DeviceProductBean data) {
            // With fail false nothing is ever called back, which is what lets the connect timeout
            // fire in the restart test.
            if (fail) {
                callback.onError(new Exception("no hotspot"));
            }
        }

        @Override
        public boolean run(DeviceProductBean product, ConfigListener<DeviceProductBean> callback, Context context, Object extra) {
            return false;
        }

        @Override
        public void reset() {
        }

        @Override
        public int getModuleId() {
            return id;
        }

        @Override
        public void startConfig() {
        }

        @Override
        public void stopConfig() {
        }
    }
}
