/*
 * Callbacks for one device's received, sent and response data and its online changes; getMac
 * selects which device's events arrive.
 */
package com.calsalio.open.lib.control.manager.observer;

public interface DeviceDataListener {
    public void onReceive(byte[] data, String json );

    public void onSend(byte[] data, String json );

    public void onResponse(byte[] data, String json);

    public void onOnlineChanged(boolean online, String mac) ;

    public String getMac();
}
