/*
 * Runnable queued by updateDeviceStatus for status 2. When run on the main thread, it passes that
 * code to dispatchOffline, which logs it and calls onOffline.
 */
package com.calsalio.open.lib.callback;

final class UpdateStatusTask implements Runnable {
    private final BaseStatusCallback callback;
    private final int code;

    private UpdateStatusTask(BaseStatusCallback callback, int code) {
        this.callback = callback;
        this.code = code;
    }

    public static Runnable create(BaseStatusCallback callback, int code) {
        return new UpdateStatusTask(callback, code);
    }

    public void run() {
        this.callback.dispatchOffline(this.code);
    }
}
