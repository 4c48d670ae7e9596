/*
 * Lets SendPacketData reach a ValueCallback at most once per second. A send more than a second
 * after the last delivery goes out at once on the caller's thread. A sooner one becomes the single
 * pending item, which a main-thread Handler delivers when that second ends. Both paths share
 * lastSendTime and move it forward whenever data is delivered.
 */
package com.calsalio.open.lib.control.manager;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.calsalio.open.lib.control.bean.SendPacketData;
import com.calsalio.open.lib.control.listener.ValueCallback;

/**
 * 数据发送频率控制器
 */
public class PacketSendThrottle {

    //最后一次发送的时间
    private long lastSendTime = 0;

    //延时成功回调处理机
    private Handler handler = new Handler(Looper.getMainLooper());

    //延时发送任务
    private DelayedSendTask sendTask = new DelayedSendTask();

    //延时时间
    private final int delayMs = 1 * 1000;

    //发送回调
    private ValueCallback callback;

    public PacketSendThrottle() {
    }

    public PacketSendThrottle(ValueCallback callback){
        this();
        this.callback = callback;
    }

    class DelayedSendTask implements Runnable {
        private SendPacketData pendingData;

        public void setPendingData(SendPacketData pendingData) {
            this.pendingData = pendingData;
        }

        @Override
        public void run() {
            if (pendingData != null) {
                // The delayed delivery also restarts the one-second window.
                lastSendTime = SystemClock.uptimeMillis();
                if (callback != null) {
                    callback.accept(pendingData);
                }
            }
        }
    }

    /**
     * 该方法用来处理日常循环环境发送数据,每隔delayMs发送一次，其他时间段作为缓存
     *
     * @param data
     */
    public void send(SendPacketData data) {
        long now = SystemClock.uptimeMillis();

        // Within one second of lastSendTime, the data replaces any pending data, which is sent
        // when that second ends, so only the newest value in a burst is kept.
        if (now - lastSendTime <= delayMs) {
            // With the last send at 10000 ms and now at 10400 ms, the wait is 600 ms. When the gap
            // is exactly 1000 ms the wait is 0, but the data still goes through the handler.
            long waitMs = lastSendTime + delayMs - now;

            sendTask.setPendingData(data);

            // Removing the queued task first keeps at most one delayed delivery scheduled.
            handler.removeCallbacks(sendTask);

            // 延迟发送
            handler.postDelayed(sendTask, waitMs);
        } else {
            lastSendTime = now;
            if(callback!=null){
                callback.accept(data);
            }
        }
    }

    public void setCallback(ValueCallback callback) {
        this.callback = callback;
    }
}
