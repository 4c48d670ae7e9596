package com.calsalio.h5.sdk.callback;

/**
 * BLE data read for the page, as text.
 */
public interface IH5BleCallBack {

    void onSucess(String result);

    void onFailed(String result);
}
