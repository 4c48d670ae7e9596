/*
 * Receives the host's answer to a showToast request from the page; it keeps the bridge reference,
 * and its three handlers return without sending anything.
 */
package com.calsalio.h5.sdk.biz;

import com.calsalio.h5.sdk.callback.IH5UiCallBack;

class ShowToastUiCallBack implements IH5UiCallBack {
    final H5JavascriptBridge bridge;

    ShowToastUiCallBack(H5JavascriptBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onSucess(String result) {

    }

    @Override
    public void onFailed(String result) {

    }

    @Override
    public void onComplete(String action) {

    }
}
