package com.calsalio.udp.wifi.packet;

import com.calsalio.udp.wifi.model.PacketModel;
import com.calsalio.udp.wifi.model.UdpDeviceDataBean;

import java.nio.ByteBuffer;

/**
 * Builds and reads the LAN UDP frame that the app and devices exchange. All numbers big-endian:
 * <pre>
 * offset size
 *  0     1   0x5A, start of frame
 *  1     1   protocol version
 *  2     1   protocol type
 *  3     2   command
 *  5     1   data status
 *  6     6   device MAC (all zero when not known)
 * 12     2   device type
 * 14     1   device subtype
 * 15     4   customer (brand) id
 * 19     4   sequence number
 * 23     2   body length n
 * 25     n   body
 * 25+n   2   checksum: 16-bit sum of the bytes from offset 1 to 24+n
 * </pre>
 */
public final class PacketHelper {

    public static final byte START = 0x5A;
    public static final int HEADER = 25;

    private PacketHelper() {
    }

    /**
     * Builds the frame of packet into its data; the body is the packet's body or else its user key.
     */
    public static void finish(PacketModel packet) {
        UdpDeviceDataBean info = packet.getDeviceInfo() != null ? packet.getDeviceInfo() : new UdpDeviceDataBean();
        byte[] body = packet.getBody() != null ? packet.getBody() : packet.getUserKey();
        if (body == null) {
            body = new byte[0];
        }
        ByteBuffer frame = ByteBuffer.allocate(HEADER + body.length + 2);
        frame.put(START).put(info.getProtocolVersion()).put(info.getProtocolType()).putShort(info.getCommandType())
                .put(info.getDataStatus()).put(macBytes(info.getDeviceMac()))
                .putShort((short) info.getDeviceType()).put((byte) info.getDeviceSubType()).putInt(info.getCustomerId())
                .putInt(packet.getSeq()).putShort((short) body.length).put(body);
        frame.putShort((short) sum(frame.array(), 1, HEADER + body.length));
        packet.setBody(body);
        packet.setData(frame.array());
    }

    /**
     * The same as finish.
     */
    public static void encode(PacketModel packet) {
        finish(packet);
    }

    /**
     * Reads one frame; null when the bytes are not a whole frame or its checksum is wrong.
     */
    public static PacketModel decode(byte[] bytes, int offset, int length) {
        if (length < HEADER + 2 || bytes[offset] != START) {
            return null;
        }
        ByteBuffer in = ByteBuffer.wrap(bytes, offset, length);
        in.get();
        UdpDeviceDataBean info = new UdpDeviceDataBean();
        info.setProtocolVersion(in.get());
        info.setProtocolType(in.get());
        info.setCommandType(in.getShort());
        info.setDataStatus(in.get());
        byte[] mac = new byte[6];
        in.get(mac);
        info.setDeviceMac(isZero(mac) ? null : hex(mac));
        info.setDeviceType(in.getShort() & 0xFFFF);
        info.setDeviceSubType(in.get() & 0xFF);
        info.setCustomerId(in.getInt());
        PacketModel packet = new PacketModel();
        packet.setSeq(in.getInt());
        int n = in.getShort() & 0xFFFF;
        if (length != HEADER + n + 2) {
            return null;
        }
        byte[] body = new byte[n];
        in.get(body);
        if ((in.getShort() & 0xFFFF) != sum(bytes, offset + 1, offset + HEADER + n)) {
            return null;
        }
        packet.setDeviceInfo(info);
        packet.setBody(body);
        byte[] data = new byte[length];
        System.arraycopy(bytes, offset, data, 0, length);
        packet.setData(data);
        return packet;
    }

    private static int sum(byte[] bytes, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += bytes[i] & 0xFF;
        }
        return sum & 0xFFFF;
    }

    private static byte[] macBytes(String mac) {
        byte[] bytes = new byte[6];
        if (mac != null) {
            String digits = mac.replace(":", "");
            for (int i = 0; i < 6 && 2 * i + 2 <= digits.length(); i++) {
                bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
            }
        }
        return bytes;
    }

    private static boolean isZero(byte[] bytes) {
        for (byte b : bytes) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
