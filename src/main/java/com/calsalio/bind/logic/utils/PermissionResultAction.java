/*
 * Adapts the RxJava permission result into a call to LocationPermissionHelper.onPermissionResult,
 * carrying the listener given at creation so logging and forwarding stay in one place.
 */
package com.calsalio.bind.logic.utils;

import rx.functions.Action1;

final class PermissionResultAction implements Action1<Boolean> {

    private final OnResultListener callback;

    private PermissionResultAction(OnResultListener callback) {
        this.callback = callback;
    }

    public static Action1<Boolean> create(OnResultListener callback) {
        return new PermissionResultAction(callback);
    }

    @Override
    public void call(Boolean result) {
        LocationPermissionHelper.onPermissionResult(callback, result);
    }
}
