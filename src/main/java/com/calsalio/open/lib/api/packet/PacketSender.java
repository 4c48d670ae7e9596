package com.calsalio.open.lib.api.packet;

import com.calsalio.open.lib.model.SendPacketData;

/**
 * The packet sender of a device delegate: hands each packet to the sender it wraps (a
 * SendThrottler).
 */
public class PacketSender implements com.calsalio.open.lib.device.send.PacketSender {

    private final com.calsalio.open.lib.device.send.PacketSender sender;

    public PacketSender(com.calsalio.open.lib.device.send.PacketSender sender) {
        this.sender = sender;
    }

    @Override
    public void send(SendPacketData packet) {
        sender.send(packet);
    }
}
