package com.calsalio.h5.sdk.callback;

/**
 * The BLE device behind an H5 page, handed in by the app (H5JavascriptBridge.setBleDataInterface).
 */
public interface IGetBleDataInterface {

    void getBLERealTimeData(IH5BleCallBack callBack);

    void getBLEHistoryData(IH5BleHistroyCallBack callBack);

    void getBLETimeData(IH5BleCallBack callBack);

    void setBLETimeData(IH5BleCallBack callBack);

    void clearBleHistroyDate();
}
