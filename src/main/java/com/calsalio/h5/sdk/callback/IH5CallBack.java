package com.calsalio.h5.sdk.callback;

/**
 * The answer of a native screen to data the page sent it or asked it for.
 */
public interface IH5CallBack {

    void onSucess(String result);

    void onFailed(String result);
}
