package com.calsalio.udp.wifi.callback;

/**
 * SendCallback under another name.
 */
public interface UdpSendCallback extends SendCallback {
}
