/*
 * Runnable queued by updateDeviceStatus for status 1; running it on the main thread calls
 * dispatchOnline, which invokes the subclass's onOnline.
 */
package com.calsalio.open.lib.callback;

final class DispatchOnlineTask implements Runnable {
    private final BaseStatusCallback callback;


    private DispatchOnlineTask(BaseStatusCallback callback) {
        this.callback = callback;

    }


    public static Runnable create(BaseStatusCallback callback) {
        return new DispatchOnlineTask(callback);
    }

    public void run() {
        this.callback.dispatchOnline();
    }
}
