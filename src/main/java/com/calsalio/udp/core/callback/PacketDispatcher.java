package com.calsalio.udp.core.callback;

import com.calsalio.udp.core.UdpManager;

/**
 * The registry of PacketListeners under another name: the same as UdpManager.register/unregister.
 */
public final class PacketDispatcher {

    private PacketDispatcher() {
    }

    public static void register(PacketListener listener) {
        UdpManager.register(listener);
    }

    public static void unregister(PacketListener listener) {
        UdpManager.unregister(listener);
    }
}
