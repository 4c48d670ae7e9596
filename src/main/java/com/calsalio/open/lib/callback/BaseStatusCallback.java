/*
 * Main-thread dispatcher for status events. Each post method queues a small task object on a
 * main-looper Handler, and that task calls back a package-private deliver or dispatch method,
 * which invokes the subclass hook. Message, warning and error posts are dropped while muted; info
 * and device status posts are not.
 */
package com.calsalio.open.lib.callback;

import android.os.Handler;
import android.os.Looper;

import com.calsalio.log.Logc;

public abstract class BaseStatusCallback {

    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean muted = false;

    protected abstract void onMessage(String message);

    protected abstract void onWarning(String warning);

    protected abstract void onError(String error);

    protected abstract void onOffline();

    protected abstract void onOnline();

    protected abstract void onInfo(String info);

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void postMessage(String message) {
        if (!this.muted) {
            this.handler.post(DeliverMessageTask.create(this, message));
        }
    }

    final void deliverMessage(String message) {
        onMessage(message);
    }

    public void postWarning(String warning) {
        if (!this.muted) {
            this.handler.post(DeliverWarningTask.create(this, warning));
        }
    }

    final void deliverWarning(String warning) {
        onWarning(warning);
    }

    public void postError(String error) {
        if (!this.muted) {
            this.handler.post(DeliverErrorTask.create(this, error));
        }
    }

    final void deliverError(String error) {
        onError(error);
    }

    final void deliverInfo(String info) {
        onInfo(info);
    }

    public void postInfo(String info) {
        this.handler.post(DeliverInfoTask.create(this, info));
    }

    /**
     * Only status 2 (offline) and status 1 (online) post anything; any other value is logged and
     * ignored.
     */
    public void updateDeviceStatus(int deviceStatus) {
        Logc.info(" uu. updateDeviceStatus:" + deviceStatus);
        // 2: 离线, 1: 在线
        if (deviceStatus == 2) {
            this.handler.post(UpdateStatusTask.create(this, deviceStatus));
        } else if (deviceStatus == 1) {
            this.handler.post(DispatchOnlineTask.create(this));
        }
    }

    /**
     * Package-private and not final, so a subclass in this package can override it. The status
     * passed from UpdateStatusTask is used only for the log line.
     */
    void dispatchOffline(int deviceStatus) {
        Logc.info(" 大循环离线 updateDeviceStatus:" + deviceStatus);
        onOffline();
    }

    final void dispatchOnline() {
        onOnline();
    }

}
