/*
 * Callbacks for one device's status: online changes, messages, a state flag, coded values,
 * reconnect and ready; getMac selects which device's events arrive.
 */
package com.calsalio.open.lib.control.manager.observer;

/**
 * 设备状态监听器
 */

public interface DeviceStatusListener {

    public void onOnlineChanged(boolean online, String mac) ;

    public void onMessage( String json);

    public void onState(int flag);

    public void onValue(int code, byte[] val, String json);

    public void onReconnect(String mac);

    public void onReady(String mac);

    public String getMac();
}
