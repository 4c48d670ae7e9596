/*
 * Runnable that defers a call to the bridge's applyTitle, passing it the string stored in deviceId
 * unchanged when the task runs.
 */
package com.calsalio.open.lib.bridge.core;

final class StatusRunnable implements Runnable {
    private final JavaScriptBridge bridge;
    private final String deviceId;

    private StatusRunnable(JavaScriptBridge bridge, String deviceId) {
        this.bridge = bridge;
        this.deviceId = deviceId;
    }

    public static Runnable create(JavaScriptBridge bridge, String deviceId) {
        return new StatusRunnable(bridge, deviceId);
    }

    public void run() {
        this.bridge.applyTitle(this.deviceId);
    }
}
