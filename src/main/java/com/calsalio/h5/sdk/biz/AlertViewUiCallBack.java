/*
 * Relays a native alert dialog's result to the page: success calls
 * webInterface.showAlertViewResponse with the result and the callback id captured at creation,
 * through the bridge's synchronized dispatchCallback, while failure and completion send nothing.
 */
package com.calsalio.h5.sdk.biz;

import com.calsalio.h5.sdk.callback.IH5UiCallBack;

class AlertViewUiCallBack implements IH5UiCallBack {
    final H5JavascriptBridge bridge;
    final String callbackId;

    AlertViewUiCallBack(H5JavascriptBridge bridge, String callbackId) {
        this.bridge = bridge;
        this.callbackId = callbackId;
    }

    @Override
    public void onSucess(String result) {
        bridge.dispatchCallback("showAlertViewResponse", result, callbackId);
    }

    @Override
    public void onFailed(String result) {

    }

    @Override
    public void onComplete(String action) {

    }
}
