/*
 * Runnable that BaseStatusCallback.postMessage queues on the main-thread Handler. When run, it
 * passes the stored message to deliverMessage, which calls the subclass's onMessage.
 */
package com.calsalio.open.lib.callback;

final class DeliverMessageTask implements Runnable {
    private final BaseStatusCallback callback;
    private final String message;

    private DeliverMessageTask(BaseStatusCallback callback, String message) {
        this.callback = callback;
        this.message = message;
    }

    public static Runnable create(BaseStatusCallback callback, String message) {

        return new DeliverMessageTask(callback, message);
    }

    public void run() {

        this.callback.deliverMessage(this.message);
    }
}
