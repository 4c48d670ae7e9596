package com.calsalio.bind.logic.sdk.callback;

import com.calsalio.basic.model.DeviceBean;

/**
 * Told, on the main thread, of a bind's steps and of the bound device or the failure.
 */
public interface BindCallback {
    void onProgress(int progress);

    void onSuccess(DeviceBean deviceBean);

    void onFailure(String error);
}
