package com.calsalio.udp.core.smartlink.callback;

/**
 * Receives the UDP data of a device that SmartLinkManager hears from (a UdpDeviceDataBean). The
 * same role stands under the names SmartLinkCallback.onUdpData and listener.SmartLinkListener
 * .onDataReceived: each of them is one of these.
 */
public interface SmartLinkListener {
    void onReceive(Object data);
}
