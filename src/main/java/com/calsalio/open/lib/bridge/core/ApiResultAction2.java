/*
 * Adapts an RxJava Action1 to the bridge: each received value is passed to notifyAbsSuccess along
 * with the device id fixed at creation.
 */
package com.calsalio.open.lib.bridge.core;

import com.calsalio.basic.model.ApiResult;

import rx.functions.Action1;

final class ApiResultAction2 implements Action1 {
    private final JavaScriptBridge bridge;
    private final String deviceId;

    private ApiResultAction2(JavaScriptBridge bridge, String deviceId) {
        this.bridge = bridge;
        this.deviceId = deviceId;
    }

    public static Action1 create(JavaScriptBridge bridge, String deviceId) {
        return new ApiResultAction2(bridge, deviceId);
    }

    @Override
    public void call(Object stringApiResult) {
        // The value must be an ApiResult; any other type throws ClassCastException here.
        this.bridge.notifyAbsSuccess(this.deviceId, (ApiResult) stringApiResult);
    }
}
