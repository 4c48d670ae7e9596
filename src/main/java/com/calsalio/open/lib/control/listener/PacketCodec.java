/*
 * Declares parsing a packet string into bytes and building one from a command and payload.
 */
package com.calsalio.open.lib.control.listener;

public interface PacketCodec {

    byte[] parsePacket(String packet);

    String formatPacket(int cmd, byte[] content);

}
