package com.calsalio.udp.wifi.packet.factory.vopen;

import com.calsalio.udp.wifi.model.PacketModel;
import com.calsalio.udp.wifi.model.UdpDeviceDataBean;
import com.calsalio.udp.wifi.packet.PacketHelper;

/**
 * Packets of the open platform's LAN protocol (protocol version 0x42, 0x9xxx commands).
 */
public class OpenPacketFactory {

    public static final byte OPEN_VERSION = 0x42;
    /** The open protocol's query for device info, answered with 0x9200. */
    public static final short QUERY = (short) 0x9400;

    private int seq;

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getSeq() {
        return seq;
    }

    /**
     * A packet of command cmd with this factory's sequence number, not yet finished.
     */
    public PacketModel build(short cmd) {
        UdpDeviceDataBean info = new UdpDeviceDataBean();
        info.setProtocolVersion(OPEN_VERSION);
        info.setCommandType(cmd);
        PacketModel packet = new PacketModel();
        packet.setDeviceInfo(info);
        packet.setSeq(seq);
        return packet;
    }

    /**
     * The finished open-protocol query.
     */
    public PacketModel buildOpen() {
        PacketModel packet = build(QUERY);
        PacketHelper.finish(packet);
        return packet;
    }
}
