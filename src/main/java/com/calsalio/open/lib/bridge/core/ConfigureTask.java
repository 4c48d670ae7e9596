/*
 * Wraps a deferred call to the bridge's fetchDataFromNative as a Runnable, so it can be posted to
 * another thread. The device id, key and value are fixed when create is called.
 */
package com.calsalio.open.lib.bridge.core;

final class ConfigureTask implements Runnable {
    private final JavaScriptBridge bridge;
    private final String deviceId;
    private final String key;
    private final String value;

    private ConfigureTask(JavaScriptBridge bridge, String deviceId, String key, String value) {
        this.bridge = bridge;
        this.deviceId = deviceId;
        this.key = key;
        this.value = value;
    }


    public static Runnable create(JavaScriptBridge bridge, String deviceId, String key, String value) {
        return new ConfigureTask(bridge, deviceId, key, value);
    }

    /**
     * Runs on whatever thread executes the task, not the one that created it.
     */
    public void run() {
        this.bridge.fetchDataFromNative(this.deviceId, this.key, this.value);
    }
}
