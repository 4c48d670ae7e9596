/*
 * Runnable that BaseStatusCallback.postWarning queues on the main-thread Handler. When run, it
 * passes the stored text to deliverWarning, which calls the subclass's onWarning.
 */
package com.calsalio.open.lib.callback;

final class DeliverWarningTask implements Runnable {
    private final BaseStatusCallback callback;
    private final String message;

    private DeliverWarningTask(BaseStatusCallback callback, String message) {
        this.callback = callback;
        this.message = message;
    }

    public static Runnable create(BaseStatusCallback callback, String message) {
        return new DeliverWarningTask(callback, message);
    }

    public void run() {
        this.callback.deliverWarning(this.message);
    }
}
