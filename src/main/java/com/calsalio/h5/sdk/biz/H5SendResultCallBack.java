/*
 * Carries the two callback ids from h5SendDataToNative so the host's answer reaches the right page
 * function. Both outcomes call webInterface.nativeResponse: success uses the success id and
 * failure uses the error id. The bridge posts each call to the UI thread.
 */
package com.calsalio.h5.sdk.biz;

import com.calsalio.h5.sdk.callback.IH5CallBack;

class H5SendResultCallBack implements IH5CallBack {
    final String successCallbackId;
    final String errorCallbackId;
    final H5JavascriptBridge bridge;

    H5SendResultCallBack(H5JavascriptBridge bridge, String successCallbackId, String errorCallbackId) {
        this.bridge = bridge;
        this.successCallbackId = successCallbackId;
        this.errorCallbackId = errorCallbackId;
    }

    @Override
    public void onSucess(String result) {
        bridge.dispatchCallbackInternal("nativeResponse", result, successCallbackId);
    }

    @Override
    public void onFailed(String result) {
        bridge.dispatchCallbackInternal("nativeResponse", result, errorCallbackId);
    }
}
