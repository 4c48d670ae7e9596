/*
 * Callback for one device, matched by the MAC it returns, receiving online changes and three kinds
 * of data.
 */
package com.calsalio.open.lib.device.observer;

/**
 * 设备在线状态变化以及数据
 */


public interface DeviceDataListener {
    String getMac();

    void onOnlineChanged(boolean onLine, String mac);

    void onData(byte[] body, String json);

    void onDataSecond(byte[] body, String json);

    void onDataThird(byte[] body, String json);

}
