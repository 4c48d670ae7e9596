/*
 * Throttles outgoing packets to the callback with a fixed 1000 ms window. A packet that arrives
 * after the window is handed on at once. Packets inside the window replace the data of one shared
 * pending task, which the main-thread handler runs when the window ends.
 */
package com.calsalio.open.lib.device.send;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.calsalio.open.lib.callback.ValueListener;
import com.calsalio.open.lib.model.SendPacketData;

/**
 * 一定时间内只发送最后一次的值
 */

public class SendThrottler implements PacketSender {
    private final int intervalMs;//间隔时间
    private long lastSendTime = 0;
    /**
     * Deferred sends always run on the main thread, while immediate ones run on the caller's
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private PendingSend pendingTask = new PendingSend();
    private ValueListener callback;

    public SendThrottler() {
        intervalMs = 1000;
    }

    public SendThrottler(ValueListener callback) {
        this();
        this.callback = callback;
    }

    public void setCallback(ValueListener callback) {
        this.callback = callback;
    }

    @Override
    public void send(SendPacketData packet) {
        long now = SystemClock.uptimeMillis();
        // Within intervalMs of the last send, the packet replaces any pending one, which is sent
        // when that interval ends.
        if (now - lastSendTime <= intervalMs) {
            // Example: last send at 5000, packet at 5400 gives waitMs 600, so it goes out at 6000
            // unless a later packet replaces it.
            long waitMs = lastSendTime + intervalMs - now;
            pendingTask.setData(packet);
            handler.removeCallbacks(pendingTask);
            handler.postDelayed(pendingTask, waitMs);
        } else {
            lastSendTime = now;
            if (callback != null) {
                callback.onValue(packet);
            }
        }


    }

    /**
     * Sends the deferred packet, the last one given within the interval.
     */
    class PendingSend implements Runnable {
        private SendPacketData data;

        public void setData(SendPacketData data) {
            this.data = data;
        }

        @Override
        public void run() {
            if (data != null) {
                // The deferred send restarts the window, so a packet right after it is deferred
                // again.
                lastSendTime = SystemClock.uptimeMillis();
                if (callback != null) {
                    callback.onValue(data);
                }
            }
        }
    }


}
