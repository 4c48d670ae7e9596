/*
 * Builds one LAN frame with every header field set, decodes it, and checks that each field and the
 * body come back. It then breaks the frame in three ways and expects decode to return null each
 * time. getData is read only after finish has written the frame bytes. A frame finished without a
 * mac still decodes, with a null mac.
 */
package com.calsalio.udp.wifi.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calsalio.udp.wifi.model.PacketModel;
import com.calsalio.udp.wifi.model.UdpDeviceDataBean;

import org.junit.Test;

/**
 * The LAN frame: what is built reads back, and a frame with a wrong start, length or sum is refused.
 */
public class PacketHelperTest {

    @Test
    public void aFrameReadsBackAndABrokenOneIsRefused() {
        PacketModel packet = new PacketModel();
        UdpDeviceDataBean info = packet.getDeviceInfo();
        info.setProtocolVersion((byte) 0x42);
        info.setCommandType((short) 0x9200);
        info.setDataStatus((byte) 0xC0);
        info.setDeviceMac("AABBCCDDEEFF");
        info.setDeviceType(0x1234);
        info.setDeviceSubType(0xF1);
        info.setCustomerId(7);
        packet.setSeq(9);
        packet.setBody(new byte[]{1, 2, 3});
        PacketHelper.finish(packet);
        byte[] data = packet.getData();
        PacketModel back = PacketHelper.decode(data, 0, data.length);
        UdpDeviceDataBean read = back.getDeviceInfo();
        // The fields read back as signed Java values: 0x42 is 66, 0x9200 as a short is -28160,
        // 0xC0 as a byte is -64, 0x1234 is 4660, and 0xF1 stays 241.
        assertEquals("66 -28160 -64 AABBCCDDEEFF 4660 241 7 9", read.getProtocolVersion() + " " + read.getCommandType() + " "
                + read.getDataStatus() + " " + read.getDeviceMac() + " " + read.getDeviceType() + " " + read.getDeviceSubType() + " "
                + read.getCustomerId() + " " + back.getSeq());
        assertArrayEquals(new byte[]{1, 2, 3}, back.getBody());
        // A frame one byte short fails the length check.
        assertNull(PacketHelper.decode(data, 0, data.length - 1));
        // Flipping a bit of byte 27 changes the content so the sum no longer matches; flipping it
        // back restores the frame for the next case.
        data[27] ^= 1;
        assertNull(PacketHelper.decode(data, 0, data.length));
        data[27] ^= 1;
        // A zero first byte is a wrong start.
        data[0] = 0;
        assertNull(PacketHelper.decode(data, 0, data.length));
        PacketModel noMac = new PacketModel();
        // A frame finished without a mac still decodes, with a null mac rather than a default
        // string.
        PacketHelper.finish(noMac);
        assertNull(PacketHelper.decode(noMac.getData(), 0, noMac.getData().length).getDeviceInfo().getDeviceMac());
    }
}
