/*
 * Runnable that calls the bridge's notifyWebViewCreated when run; it carries no data besides the
 * bridge.
 */
package com.calsalio.open.lib.bridge.core;

final class ResetRunnable implements Runnable {
    private final JavaScriptBridge bridge;

    private ResetRunnable(JavaScriptBridge bridge) {
        this.bridge = bridge;
    }


    public static Runnable create(JavaScriptBridge bridge) {
        return new ResetRunnable(bridge);
    }

    public void run() {
        this.bridge.notifyWebViewCreated();
    }
}
