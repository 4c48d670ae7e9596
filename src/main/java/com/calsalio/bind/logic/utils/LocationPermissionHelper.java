/*
 * Requests coarse and fine location permissions through RxPermissions and reports the outcome to
 * an optional OnResultListener, logging it first.
 */
package com.calsalio.bind.logic.utils;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import com.calsalio.basic.AppDelegate;
import com.calsalio.basic.utils.permissions.RxPermissions;
import com.calsalio.bluetoothbase.utils.BleUtil;
import com.calsalio.log.Logc;

/**
 * Description: 定位权限申请
 */
public class LocationPermissionHelper {

    public static void requestLocationPermission(Context context, OnResultListener callback) {
        // Below Android 6.0, or when BleUtil.isLocationOpen returns false, no request is made and
        // the callback gets true at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !BleUtil.isLocationOpen(context)) {
            if (callback != null) {
                callback.onResult(true);
            }
            return;
        }

        RxPermissions
                .getInstance(AppDelegate.getAppContext())
                .request(Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe(PermissionResultAction.create(callback));
    }

    /**
     * Shared end point for request results arriving through PermissionResultAction: logs success
     * or failure, then forwards the result; a null callback is skipped.
     */
    static void onPermissionResult(OnResultListener callback, Boolean result) {

        if (result) {
            Logc.debug("@@@@@@@@@@@@@权限:申请成功");
        } else {
            Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR,"@@@@@@@@@@@@@权限:申请失败");
        }

        if (callback != null) {
            callback.onResult(result);
        }
    }
}
