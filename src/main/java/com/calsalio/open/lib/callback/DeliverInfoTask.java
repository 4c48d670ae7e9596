/*
 * Runnable that BaseStatusCallback.postInfo queues on the main-thread Handler, even while muted.
 * When run, it hands the message to deliverInfo, which calls onInfo.
 */
package com.calsalio.open.lib.callback;

final class DeliverInfoTask implements Runnable {
    private final BaseStatusCallback callback;
    private final String message;

    private DeliverInfoTask(BaseStatusCallback callback, String message) {
        this.callback = callback;
        this.message = message;
    }


    public static Runnable create(BaseStatusCallback callback, String message) {
        return new DeliverInfoTask(callback, message);
    }

    public void run() {
        this.callback.deliverInfo(this.message);
    }
}
