package com.calsalio.open.lib.device.send;

import com.calsalio.open.lib.model.SendPacketData;

/**
 * Takes the packets a device delegate sends.
 */
public interface PacketSender {
    void send(SendPacketData packet);
}
