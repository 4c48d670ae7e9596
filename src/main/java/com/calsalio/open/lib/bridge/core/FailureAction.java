/*
 * Rx Action1 that forwards each Throwable it receives to the bridge's notifyRelError, tagged with
 * the device id bound at creation; it mirrors ErrorAction but calls the other notify method.
 */
package com.calsalio.open.lib.bridge.core;

import rx.functions.Action1;

final class FailureAction implements Action1 {
    private final JavaScriptBridge bridge;
    private final String deviceId;


    private FailureAction(JavaScriptBridge bridge, String deviceId) {
        this.bridge = bridge;
        this.deviceId = deviceId;
    }

    public static Action1 create(JavaScriptBridge bridge, String deviceId) {
        return new FailureAction(bridge, deviceId);
    }

    @Override
    public void call(Object throwable) {
        this.bridge.notifyRelError(this.deviceId, (Throwable) throwable);
    }
}
