/*
 * Stateless shared subscriber that only passes each permission grant result to BleModuleBase,
 * which logs it as success or failure.
 */
package com.calsalio.bind.logic.api.bind.modules.ble;

import rx.functions.Action1;

/**
 * 申请权限回调子
 */
final class BlePermissionLogAction implements Action1<Boolean> {
    private static final BlePermissionLogAction instance = new BlePermissionLogAction();

    private BlePermissionLogAction() {

    }

    public static Action1<Boolean> getInstance() {
        return instance;
    }

    @Override
    public void call(Boolean granted) {
        BleModuleBase.onPermissionResult(granted);
    }
}
