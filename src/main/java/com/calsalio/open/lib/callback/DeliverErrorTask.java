/*
 * Runnable that BaseStatusCallback.postError queues on the main-thread Handler. When run, it
 * passes the stored message to deliverError, which calls the subclass's onError.
 */
package com.calsalio.open.lib.callback;

final class DeliverErrorTask implements Runnable {
    private final BaseStatusCallback callback;
    private final String message;


    private DeliverErrorTask(BaseStatusCallback callback, String message) {
        this.callback = callback;
        this.message = message;
    }


    public static Runnable create(BaseStatusCallback callback, String message) {
        return new DeliverErrorTask(callback, message);
    }

    public void run() {
        this.callback.deliverError(this.message);
    }
}
