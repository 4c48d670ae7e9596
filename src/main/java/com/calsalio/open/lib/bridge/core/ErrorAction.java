/*
 * Rx Action1 that forwards each error it receives, cast to Throwable, to the bridge's
 * notifyAbsError together with the device id captured at creation.
 */
package com.calsalio.open.lib.bridge.core;

import rx.functions.Action1;

final class ErrorAction implements Action1 {
    private final JavaScriptBridge bridge;
    private final String deviceId;

    private ErrorAction(JavaScriptBridge bridge, String deviceId) {
        this.bridge = bridge;
        this.deviceId = deviceId;
    }

    public static Action1 create(JavaScriptBridge bridge, String deviceId) {
        return new ErrorAction(bridge, deviceId);
    }

    @Override
    public void call(Object throwable) {
        this.bridge.notifyAbsError(this.deviceId, (Throwable) throwable);
    }
}
