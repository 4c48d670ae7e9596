/*
 * Adapts an RxPermissions result to WifiSsidHelper. It captures the activity and both listeners
 * when created, then on each emission casts the value to Boolean and forwards everything to
 * onPermissionResult. Instances are built only through create.
 */
package com.calsalio.bind.logic.sdk;

import android.app.Activity;

import rx.functions.Action1;

final class PermissionResultAction implements Action1 {

    private final Activity activity;
    private final Action1 successCallback;
    private final Action1 errorCallback;
    private final WifiSsidHelper manager;

    private PermissionResultAction(WifiSsidHelper manager, Activity activity, Action1 successCallback, Action1 errorCallback) {
        this.manager = manager;
        this.activity = activity;
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
    }

    public static Action1 create(WifiSsidHelper manager, Activity activity, Action1 successCallback, Action1 errorCallback) {
        return new PermissionResultAction(manager, activity, successCallback, errorCallback);
    }

    @Override
    public void call(Object t) {
        manager.onPermissionResult(activity, successCallback, errorCallback, (Boolean)t);
    }
}
