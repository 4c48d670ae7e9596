/*
 * Exercises DeviceDelegate2, DeviceControlDelegate2 and DeviceControlDelegate3 against the LAN
 * device and the cloud from the base class. The first test silences the LAN device so that
 * DeviceDelegate2 keeps polling the cloud. It then lets the device answer and sends both JSON and
 * raw bytes over the LAN. The second test feeds cloud reports to the two cloud-only delegates as
 * pushes and marks the device with online status 2. It compares how each delegate handles a send,
 * then counts the config polls made around a logout event.
 */
package com.calsalio.open.lib.control;

import static org.junit.Assert.assertEquals;

import com.calsalio.basic.base.RxBus;
import com.calsalio.open.lib.control.listener.ControlCallback;
import com.calsalio.stubs.cloud.ControlRoutes;

import org.junit.Test;

/**
 * The control variants where they differ from DeviceControlDelegate: DeviceDelegate2's repeating polls,
 * DeviceControlDelegate2 and 3 (cloud and pushes only).
 */
public class ControlVariantsTest extends ControlTestBase {

    @Override
    protected String mac() {
        return "ACCF23000005";
    }

    @Test
    public void deviceDelegate2PollsTheCloudUntilTheLanAnswers() throws Exception {
        WifiControlTest.Events events = new WifiControlTest.Events();
        DeviceDelegate2 delegate = new DeviceDelegate2();
        lan.setSilent(true);
        delegate.setStatusListener(events);
        // A 50 ms interval lets several polls happen well inside await's 1000 ms limit.
        delegate.setCheckInterval(50);
        delegate.onCreate(led(), null);
        delegate.onResume();
        try {
            // The cloud records each call as its path plus the answer code. So this counts
            // successful data fetches, and three of them together with SERVER_ONLINE show the
            // delegate polling the cloud while the LAN stays silent.
            await(() -> new java.util.ArrayList<>(cloud.calls).stream().filter("/v1/device/data/get 0"::equals).count() >= 3 && events.has("status SERVER_ONLINE"));
            lan.setSilent(false);
            // Moving the clock on three seconds gives the delegate's next LAN check time to reach
            // the device, which now answers.
            pass(3);
            await(() -> events.has("status UDP_ONLINE"));
            WifiControlTest.Done done = new WifiControlTest.Done();
            delegate.sendJson("{\"colorTemp\":3}", done);
            // The device answers with its whole config packet, so the fields that were not sent
            // come back as 0.
            await(() -> "complete".equals(done.result) && events.has("config {\"updateFlag\":\"f\",\"colorTemp\":3,\"switchStatus\":0,\"lightness\":0,\"sceneMode\":0}"));
            WifiControlTest.Done bytes = new WifiControlTest.Done();
            delegate.sendRawDataWithTimeout(0, new byte[]{4, 0, 0, 55, 0}, bytes, false);
            pass(1);
            // The raw send only completes once the device has answered, and by then it holds 55 as
            // its lightness.
            await(() -> bytes.result != null);
            assertEquals("complete", bytes.result);
            assertEquals(55L, (long) lan.values.get("lightness"));
        } finally {
            delegate.onDestroy();
        }
    }

    @Test
    public void cloudOnlyVariantsFollowTheirPushes() throws Exception {
        WifiControlTest.Events second = new WifiControlTest.Events();
        WifiControlTest.Events third = new WifiControlTest.Events();
        DeviceControlDelegate2 delegate2 = new DeviceControlDelegate2();
        DeviceControlDelegate3 delegate3 = new DeviceControlDelegate3();
        delegate2.setListener(second);
        delegate2.setDevice(led());
        delegate3.setListener(third);
        delegate3.initDevice(led());
        try {
            // The report is repeated because the delegates' push subscriptions may not yet be in
            // place when the first report goes out.
            pushUntil(() -> ControlRoutes.report(cloud, LED, "config", "{\"lightness\":2}"),
                    () -> second.has("config {\"lightness\":2}") && third.has("config {\"lightness\":2}"));
            // Under online status 2, delegate2 reports OFFLINE and still calls onSuccess for a
            // send, while delegate3 refuses the send with an offline error.
            ControlRoutes.online(cloud, LED, 2);
            await(() -> second.has("status OFFLINE"));
            Result offline = new Result();
            delegate2.sendControlJson("{\"lightness\":5}", offline);
            Result refused = new Result();
            delegate3.sendJson("{\"lightness\":6}", refused);
            await(() -> offline.result != null && refused.result != null);
            assertEquals("success", offline.result);
            assertEquals("error device 50001 is offline", refused.result);

            // polls go on after a logout has stopped the pushes
            delegate3.onResume();
            // The loginout event goes out between two onResume calls. Exactly two config fetches
            // show that the resume after it still polls.
            RxBus.getInstance().post("loginout", null);
            delegate3.onResume();
            await(() -> new java.util.ArrayList<>(cloud.calls).stream().filter("/v1/device/config/get 0"::equals).count() == 2);
        } finally {
            delegate2.onDestroy();
            delegate3.onDestroy();
        }
    }

    /**
     * Holds a callback's outcome as one string. The field is volatile so that the await condition
     * sees a value set on another thread.
     */
    private static final class Result implements ControlCallback {
        volatile String result;

        public void onSuccess() {
            result = "success";
        }

        public void onError(Throwable throwable) {
            result = "error " + throwable.getMessage();
        }

        public void onException(Throwable e) {
            result = "exception " + e.getMessage();
        }
    }
}
