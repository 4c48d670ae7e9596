package com.calsalio.bind.logic.sdk.callback;

import com.calsalio.bind.logic.bean.device.DeviceProductBean;

/**
 * Told, on the main thread, of a scan's progress (0 to 100), of the devices it finds and of its
 * failure.
 */
public interface ScanCallback {
    void onDevicesFound(DeviceProductBean... devices);

    void onFailure(String error);

    void onProgress(int progress);
}
