/*
 * Runnable that defers the bridge's forwardSend for one device, key and value, all fixed when
 * create is called; it matches ConfigureTask in shape but calls forwardSend rather than
 * fetchDataFromNative.
 */
package com.calsalio.open.lib.bridge.core;

final class ParamsRunnable implements Runnable {
    private final JavaScriptBridge bridge;
    private final String deviceId;
    private final String key;
    private final String value;

    private ParamsRunnable(JavaScriptBridge bridge, String deviceId, String key, String value) {
        this.bridge = bridge;
        this.deviceId = deviceId;
        this.key = key;
        this.value = value;
    }

    public static Runnable create(JavaScriptBridge bridge, String deviceId, String key, String value) {
        return new ParamsRunnable(bridge, deviceId, key, value);
    }

    public void run() {
        this.bridge.forwardSend(this.deviceId, this.key, this.value);
    }
}
