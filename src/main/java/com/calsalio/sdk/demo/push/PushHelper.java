/*
 * Process-wide relay between push receivers and one PushListener: setListener stores and starts
 * the listener, and later notifyChannelId, stop and destroy calls are forwarded to it. Each call
 * does nothing while no listener is set.
 */
package com.calsalio.sdk.demo.push;

import android.content.Context;

/**
 * @desc 推送助手 (这里只是简单的处理推送方案，配合第三方推送使用)
 */
public class PushHelper {

    private PushListener listener;
    private static Context appContext;

    public static PushHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The JVM initializes this holder class once, on the first getInstance call, so the instance
     * is created lazily without explicit locking.
     */
    private static class SingletonHolder {
        private static final PushHelper INSTANCE = new PushHelper();
    }

    public void setListener(PushListener listener) {
        this.listener = listener;
        if (null != this.listener) {
            this.listener.start();
        }
    }

    public void notifyChannelId(String channelId) {
        if (null != this.listener) {
            this.listener.onChannelId(channelId);
        }
    }


    public void destroy() {
        if (null != this.listener) {
            this.listener.destroy();
        }
    }


    public void stop() {
        if (null != this.listener) {
            this.listener.stop();
        }
    }
}
