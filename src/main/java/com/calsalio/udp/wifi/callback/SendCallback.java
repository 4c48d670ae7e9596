package com.calsalio.udp.wifi.callback;

/**
 * The outcome of a LAN send: the command and what was sent, and on failure why. UdpSendCallback and
 * SendListener are this callback under other names.
 */
public interface SendCallback {
    void onSuccess(int code, Object param);

    void onFailure(int code, Object param, Throwable error);
}
