/*
 * Base class for device event receivers: each post method moves onto the main thread through a
 * Handler and calls the matching abstract hook, so subclasses can touch the UI without their own
 * thread handling. The silent flag suppresses config, run data and notice posts, while warnings,
 * exceptions and status changes always go through.
 */
package com.calsalio.open.lib.control.listener;

import android.os.Handler;
import android.os.Looper;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.calsalio.log.Logc;
import com.calsalio.open.lib.control.manager.DeviceStatusEnum;

public abstract class DeviceListener {

    /**
     * Bound to the main looper when the listener is built, so posts from pool or network threads
     * run on the main thread in the order they were posted.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Read only at post time, so events already queued before setSilent(true) are still delivered.
     */
    private boolean silent = false;

    public void setSilent(boolean value) {
        this.silent = value;
    }

    public void postConfig(final String data) {
        if (!silent) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onConfigData(data);
                }
            });
        }
    }

    public void postData(final String data) {
        if (!silent) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onRunData(data);
                }
            });
        }
    }

    public void postStatus(final String status) {
        if (!silent) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onNotice(status);
                }
            });
        }
    }

    public void postWarning(final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onWarningData(msg);
            }
        });
    }

    public void onStatusChanged(DeviceStatusEnum status){
    }
    /**
     * Only OFFLINE and SERVER_ONLINE reach a hook; any other status is only logged, and
     * onStatusChanged is never called from here.
     */
    public void updateDeviceStatus(DeviceStatusEnum status) {
        Logc.info(" uu. updateDeviceStatus:"+status);
                if (status == DeviceStatusEnum.OFFLINE) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Logc.info(" 大循环离线 updateDeviceStatus:"+status);
                            onOffline();
                        }
                    });
                } else if (status == DeviceStatusEnum.SERVER_ONLINE) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onServerOnline();
                        }
                    });
                }
    }

    public void postException(final Throwable t) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logThrowable(t);
            }
        });
    }


    /**
     * A null throwable is ignored; subclasses can override this to react to errors on the main
     * thread instead of only printing them.
     */
    protected void logThrowable(final Throwable t) {
        if (t != null) {
            ThrowableExtension.printStackTrace(t);
        }
    }

    protected abstract void onOffline();

    protected abstract void onServerOnline();

    protected abstract void onConfigData(String data);


    protected abstract void onRunData(String data);

    protected abstract void onNotice(String data);

    protected abstract void onWarningData(String data);
}
