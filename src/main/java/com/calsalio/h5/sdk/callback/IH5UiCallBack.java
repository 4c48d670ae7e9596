package com.calsalio.h5.sdk.callback;

/**
 * The outcome of a native UI request from the page (toast, alert, action sheet, navigation bar).
 */
public interface IH5UiCallBack {

    void onSucess(String result);

    void onFailed(String result);

    void onComplete(String action);
}
