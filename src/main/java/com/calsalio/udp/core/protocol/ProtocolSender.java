/*
 * Starts a repeated send of the user key to a device, choosing the packet layout and ScanWorker by
 * the device's protocol version byte. ensureSenders, which updateKey also runs, must have created
 * both workers before sendByVersion is called, because sendByVersion uses them directly.
 */
package com.calsalio.udp.core.protocol;

import com.calsalio.udp.core.Utils.DeviceCaches;
import com.calsalio.udp.wifi.model.PacketModel;
import com.calsalio.udp.wifi.model.UdpDeviceDataBean;

public class ProtocolSender {
    private ScanWorker sender65;
    private ScanWorker sender66;
    private byte[] userKey = null;


    public void updateKey(byte[] key) {
        ensureSenders();
        userKey = key;
    }


    /**
     * A worker that is already sending is left alone, so its packet is not replaced until that
     * burst ends. Version 0x42 is sent only for protocol type 0, and any other version clears
     * DeviceCaches.primaryCache instead.
     */
    public void sendByVersion(byte[] userKey, UdpDeviceDataBean device) {
        if (device == null || userKey == null) return;

        this.userKey = userKey;
        // Masking gives a value from 0 to 255, so the version byte compares correctly with the int
        // literals 0x41 and 0x42.
        int proto = device.getProtocolVersion() & 0xFF;

        if (0x41 == proto) {
            if (!sender65.isRunning()) {
                sender65.setPacket(buildV65Packet(this.userKey));
                sender65.start6();
            }
        } else if (0x42 == proto) {
            byte type = device.getProtocolType();
            if (!sender66.isRunning() && type == 0) {
                sender66.setPacket(buildV66Packet(this.userKey));
                sender66.start6();
            }
        } else {
            DeviceCaches.primaryCache.clear();
        }
    }

    public void ensureSenders() {
        if (sender65 == null) {
            sender65 = new ScanWorker();
        }
        if (sender66 == null) {
            sender66 = new ScanWorker();
        }
    }

    private PacketModel buildV65Packet(byte[] userKey) {
        if (userKey == null) return null;
        // 0x41协议: 用户密钥前加一个字节0x01
        byte[] payload = new byte[userKey.length + 1];
        payload[0] = 0x01;
        System.arraycopy(userKey, 0, payload, 1, userKey.length);

        PacketModel pkt = new PacketModel();
        UdpDeviceDataBean bean = new UdpDeviceDataBean();
        bean.setProtocolVersion((byte) 0x41);
        bean.setCommandType((short) 0x4007);
        pkt.setDeviceInfo(bean);
        pkt.setUserKey(payload);
        com.calsalio.udp.wifi.packet.PacketHelper.finish(pkt);
        return pkt;
    }

    private PacketModel buildV66Packet(byte[] userKey) {
        if (userKey == null) return null;
        PacketModel pkt = new PacketModel();
        UdpDeviceDataBean bean = new UdpDeviceDataBean();
        bean.setProtocolVersion((byte) 0x42);
        bean.setCommandType((short) 0x4007);
        bean.setDataStatus((byte) -64);

        pkt.setDeviceInfo(bean);
        pkt.setUserKey(userKey);
        com.calsalio.udp.wifi.packet.PacketHelper.finish(pkt);
        return pkt;
    }

}
