/*
 * One-off subscriber holding the context, target activity and bundle key from
 * requestPermissionAndStart. When the permission result arrives, it passes these to
 * BleModuleManager.startActivityIfGranted, which opens the activity only when permission is
 * granted.
 */
package com.calsalio.bind.logic.api.bind.modules.ble;

import android.content.Context;

import rx.functions.Action1;

/**
 * 申请权限回调子
 */
final class PermissionCallbackAction implements Action1<Boolean> {
    private final Context context;

    private final Class targetActivity;

    private final String bundleKey;

    private PermissionCallbackAction(Context context, Class targetActivity, String bundleKey) {
        this.context = context;
        this.targetActivity = targetActivity;
        this.bundleKey = bundleKey;
    }

    public static Action1<Boolean> create(Context context, Class targetActivity, String bundleKey) {
        return new PermissionCallbackAction(context, targetActivity, bundleKey);
    }

    @Override
    public void call(Boolean granted) {
        BleModuleManager.startActivityIfGranted(context, targetActivity, bundleKey, granted);
    }
}
