/*
 * Runnable that defers the bridge's applyLoadFailed, passing it the numeric code and message
 * captured by create unchanged, so the call can be posted to another thread.
 */
package com.calsalio.open.lib.bridge.core;

final class ResultRunnable implements Runnable {
    private final JavaScriptBridge bridge;
    private final int code;
    private final String message;

    private ResultRunnable(JavaScriptBridge bridge, int code, String message) {
        this.bridge = bridge;
        this.code = code;
        this.message = message;
    }

    public static Runnable create(JavaScriptBridge bridge, int code, String message) {
        return new ResultRunnable(bridge, code, message);
    }

    public void run() {
        this.bridge.applyLoadFailed(this.code, this.message);
    }
}
