/*
 * Runnable that defers a call to the bridge's applyTips with a message fixed at creation, letting
 * the call be posted to another thread.
 */
package com.calsalio.open.lib.bridge.core;

final class MessageRunnable implements Runnable {
    private final JavaScriptBridge bridge;
    private final String message;

    private MessageRunnable(JavaScriptBridge bridge, String message) {
        this.bridge = bridge;
        this.message = message;
    }


    public static Runnable create(JavaScriptBridge bridge, String message) {
        return new MessageRunnable(bridge, message);
    }

    public void run() {
        this.bridge.applyTips(this.message);
    }
}
