package com.calsalio.h5.sdk.callback;

/**
 * The history records of a BLE device: the bytes, a failure, or the progress in percent.
 */
public interface IH5BleHistroyCallBack {

    void onSucess(byte[] result);

    void onFailed(String result);

    void onProgess(int progress);
}
