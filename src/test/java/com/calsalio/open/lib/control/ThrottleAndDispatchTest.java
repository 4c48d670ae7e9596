/*
 * Checks two send throttles and two callback dispatchers against Robolectric's main looper. The
 * throttle test runs each throttle through the same timed sequence in check: the first value goes
 * out at once, and values sent during the following second collapse into the last one, which goes
 * out when that second ends. The dispatcher test posts events from a worker thread, then checks
 * that nothing arrives before the main looper runs and that only unmuted events reach their hooks,
 * on the main thread. Each consumer and hook records what it receives, in order, in the shared
 * seen list.
 */
package com.calsalio.open.lib.control;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.calsalio.open.lib.callback.BaseStatusCallback;
import com.calsalio.open.lib.control.listener.DeviceListener;
import com.calsalio.open.lib.control.manager.DeviceStatusEnum;
import com.calsalio.open.lib.control.manager.PacketSendThrottle;
import com.calsalio.open.lib.device.send.SendThrottler;
import com.calsalio.open.lib.model.SendPacketData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The send throttles, the main-thread callback dispatchers.
 */
@RunWith(RobolectricTestRunner.class)
public class ThrottleAndDispatchTest {

    /**
     * Thread-safe, so that entries added from whichever thread runs a consumer or hook are visible
     * to the assertions. Both tests clear it before reuse.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    @Test
    public void throttlesSendOnlyTheLastValueOfASecond() {
        // The two throttles take different SendPacketData classes, so each consumer casts to its
        // own class before reading the JSON.
        PacketSendThrottle control = new PacketSendThrottle(v -> seen.add("control " + ((com.calsalio.open.lib.control.bean.SendPacketData) v).getJson()));
        SendThrottler device = new SendThrottler(v -> seen.add("device " + ((SendPacketData) v).getJson()));
        check("control", json -> control.send(new com.calsalio.open.lib.control.bean.SendPacketData(json, null)));
        check("device", json -> device.send(new SendPacketData(json, null)));
    }

    private void check(String name, Consumer<String> send) {
        seen.clear();
        // Idling two seconds first moves the clock past any open window, so that "a" starts a
        // fresh one-second window.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Timeline: "a" at 0 ms goes out at once, "b" at 0 ms is held, and "c" at 500 ms replaces
        // "b".
        send.accept("a");
        send.accept("b");
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        send.accept("c");
        ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS);
        // At 999 ms only "a" has been delivered, because the held value waits out the full second.
        assertEquals("[" + name + " a]", seen.toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        // At exactly 1000 ms the held "c" goes out, and "b" never does.
        assertEquals("[" + name + " a, " + name + " c]", seen.toString());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // After five quiet seconds no window is open, so "d" is delivered within the send call,
        // before any looper idle.
        send.accept("d");
        assertEquals("[" + name + " a, " + name + " c, " + name + " d]", seen.toString());
    }

    @Test
    public void dispatchersRunTheirHooksOnTheMainThread() throws Exception {
        DeviceListener listener = new DeviceListener() {
            protected void onOffline() {
                seen.add("offline " + main());
            }

            protected void onServerOnline() {
                seen.add("online " + main());
            }

            protected void onConfigData(String data) {
                seen.add("config " + data + " " + main());
            }

            protected void onRunData(String data) {
                seen.add("run " + data);
            }

            protected void onNotice(String data) {
                seen.add("notice " + data);
            }

            protected void onWarningData(String data) {
                seen.add("warning " + data);
            }
        };
        // Config is posted before setSilent(true) and still arrives. After that call, run data and
        // notices are dropped, while the warning and the status changes still arrive. UDP_ONLINE
        // produces no hook, OFFLINE maps to onOffline and SERVER_ONLINE maps to onServerOnline.
        Thread worker = new Thread(() -> {
            listener.postConfig("c1");
            listener.setSilent(true);
            listener.postData("r");
            listener.postStatus("n");
            listener.postWarning("w");
            listener.updateDeviceStatus(DeviceStatusEnum.UDP_ONLINE);
            listener.updateDeviceStatus(DeviceStatusEnum.OFFLINE);
            listener.updateDeviceStatus(DeviceStatusEnum.SERVER_ONLINE);
        });
        worker.start();
        worker.join();
        // The worker has finished, yet nothing has been seen, so the posts were queued to the main
        // looper rather than run on the worker.
        assertEquals("[]", seen.toString());
        ShadowLooper.idleMainLooper();
        assertEquals("[config c1 true, warning w, offline true, online true]", seen.toString());

        seen.clear();
        BaseStatusCallback status = new BaseStatusCallback() {
            protected void onMessage(String message) {
                seen.add("message " + message + " " + main());
            }

            protected void onWarning(String warning) {
                seen.add("warning " + warning);
            }

            protected void onError(String error) {
                seen.add("error " + error);
            }

            protected void onOffline() {
                seen.add("offline");
            }

            protected void onOnline() {
                seen.add("online");
            }

            protected void onInfo(String info) {
                seen.add("info " + info);
            }
        };
        // The message is posted before muting and arrives. After setMuted(true), warning and error
        // are dropped but info still passes. The three status codes together produce one offline
        // call and one online call, in that order.
        worker = new Thread(() -> {
            status.postMessage("m");
            status.setMuted(true);
            status.postWarning("w");
            status.postError("e");
            status.postInfo("i");
            status.updateDeviceStatus(3);
            status.updateDeviceStatus(2);
            status.updateDeviceStatus(1);
        });
        worker.start();
        worker.join();
        ShadowLooper.idleMainLooper();
        assertEquals("[message m true, info i, offline, online]", seen.toString());
    }

    private static boolean main() {
        // True when the calling thread's looper is the main looper, which is how the hooks above
        // report where they ran.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
