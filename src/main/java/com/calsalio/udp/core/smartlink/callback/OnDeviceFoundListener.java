package com.calsalio.udp.core.smartlink.callback;

/**
 * Told of each LAN device that SmartLinkManager hears from.
 */
public interface OnDeviceFoundListener<T> {
    void onDeviceFound(T device);
}
