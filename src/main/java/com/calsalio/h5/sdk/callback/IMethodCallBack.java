package com.calsalio.h5.sdk.callback;

/**
 * The answer to a command the page sent to the device; code 0 is success.
 */
public interface IMethodCallBack {

    void onSucess(int code, Object result);

    void onFailed(int code, Object result);
}
