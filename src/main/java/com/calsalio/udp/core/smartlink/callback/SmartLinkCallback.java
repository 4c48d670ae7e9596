package com.calsalio.udp.core.smartlink.callback;

import com.calsalio.udp.core.smartlink.a.d;

/**
 * A SmartLinkListener under the name onUdpData.
 */
public interface SmartLinkCallback extends d {
    void onUdpData(Object data);

    @Override
    default void onReceive(Object data) {
        onUdpData(data);
    }
}
