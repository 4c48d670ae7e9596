/*
 * Base for device event receivers: the public on methods may be called from any thread. Each one
 * posts a Runnable to a Handler on the main looper, and that Runnable calls the matching abstract
 * hook, so subclasses get every event on the main thread in posting order. The muted flag
 * suppresses only raw data and messages; connection status, text and code events are still
 * delivered while muted.
 */
package com.calsalio.open.lib.callback;

import android.os.Handler;
import android.os.Looper;

import com.calsalio.open.lib.control.manager.BleStatusEnum;

public abstract class BaseDeviceCallback {

    /**
     * Bound to the main looper at construction, so every hook runs on the main thread whatever
     * thread called in.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Checked when posting, so a Runnable queued before setMuted(true) still delivers.
     */
    private boolean muted = false;

    protected abstract void onRawDataDetail(int deviceId, byte[] data);

    protected abstract void onMessageDetail(int code, String message);

    protected abstract void onOffline();

    protected abstract void onReconnecting();

    protected abstract void onOnline();

    protected abstract void onInfoDetail(String text);

    protected abstract void onWarningDetail(String text);

    protected abstract void onStatusCode(int code);

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /**
     * The array is passed by reference, so reusing the buffer before the main thread runs can
     * change what the hook sees.
     */
    public void onRawData(final int deviceId, final byte[] data) {
        if (!muted) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    onRawDataDetail(deviceId, data);
                }

            });
        }
    }

    public void onMessage(final int code, final String message) {
        if (!muted) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    onMessageDetail(code, message);
                }

            });
        }
    }

    /**
     * 按蓝牙连接状态分发回调
     */
    public void onBleStatus(BleStatusEnum bleStatusEnum) {
        // Only OFFLINE, ONLINE and RECONNECT dispatch; any other value, including null, is
        // ignored.
        if (bleStatusEnum == BleStatusEnum.OFFLINE) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    onOffline();
                }

            });
        } else if (bleStatusEnum == BleStatusEnum.ONLINE) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    onOnline();
                }

            });
        } else if (bleStatusEnum == BleStatusEnum.RECONNECT) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    onReconnecting();
                }

            });
        }
    }

    /**
     * Null text is dropped, unlike onErrorText, which posts null too.
     */
    public void onInfoText(final String text) {
        if (text != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    onInfoDetail(text);
                }

            });
        }
    }

    public void onWarnText(final String text) {
        if (text != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onWarningDetail(text);
                }
            });
        }
    }

    public void onCode(final int code) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                onStatusCode(code);
            }
        });
    }

    /**
     * Routes through onMessageDetail with the fixed code 41024 and ignores muted.
     */
    public void onErrorText(final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onMessageDetail(41024, text);
            }
        });
    }
}
