/*
 * Adapts the base interface: its default onReceive forwards each received data object to
 * onDataReceived.
 */
package com.calsalio.udp.core.smartlink.listener;

/**
 * A callback.SmartLinkListener under the name onDataReceived.
 */
public interface SmartLinkListener extends com.calsalio.udp.core.smartlink.callback.SmartLinkListener {
    void onDataReceived(Object data);

    @Override
    default void onReceive(Object data) {
        onDataReceived(data);
    }
}
