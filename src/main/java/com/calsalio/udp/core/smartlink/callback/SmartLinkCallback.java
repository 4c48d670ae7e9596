package com.calsalio.udp.core.smartlink.callback;

/**
 * A SmartLinkListener under the name onUdpData.
 */
public interface SmartLinkCallback extends SmartLinkListener {
    void onUdpData(Object data);

    @Override
    default void onReceive(Object data) {
        onUdpData(data);
    }
}
