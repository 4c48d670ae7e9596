package com.calsalio.stubs.lan;

import com.calsalio.udp.wifi.model.PacketModel;
import com.calsalio.udp.wifi.model.UdpDeviceDataBean;
import com.calsalio.udp.wifi.packet.PacketHelper;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the devices of the platform on a Wi-Fi LAN (a device is not rebuilt), on 127.0.0.1:
 * one UDP socket is the devices' port (NetSettings.lanPort), and every datagram sent to it reaches
 * every device, as a broadcast would. Devices speak the project's own LAN frame (PacketHelper). A
 * device that is not on a network yet answers only the router it is given on its hotspot: the
 * 0x8100 frame (body: 8-byte code, SSID and password lengths, SSID, password) or the plain
 * [SSID length][password length][SSID][password] datagram; it takes the router, answers 0x8200 with
 * its MAC alone and is then on the network, as it also is once its radio decoded a configuration
 * broadcast (LinkReceiver). On the network it answers the 0x4020 search, the 0x9400 query with
 * 0x9200 (its address, port, product id and a 32-byte gateway key) and keeps the user key of 0x4007.
 */
public class StandInLan implements Closeable {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final DatagramSocket socket;
    private final List<Device> devices = new CopyOnWriteArrayList<>();

    public StandInLan() throws Exception {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        Thread thread = new Thread(this::receive, "stand-in-lan");
        thread.setDaemon(true);
        thread.start();
    }

    /** The port every device listens on. */
    public int port() {
        return socket.getLocalPort();
    }

    /** A device of the given type, not yet on a network. */
    public Device add(String mac, int type, int subtype, int productId) {
        Device device = new Device(mac, type, subtype, productId);
        devices.add(device);
        return device;
    }

    /** The router a configuration broadcast carried: every device still off a network joins it. */
    public void configure(String ssid, String password, String via) {
        for (Device device : devices) {
            if (device.ssid == null) {
                device.join(ssid, password, null, via);
            }
        }
    }

    @Override
    public void close() {
        socket.close();
    }

    private void receive() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket in = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(in);
                byte[] raw = Arrays.copyOf(in.getData(), in.getLength());
                PacketModel frame = PacketHelper.decode(raw, 0, raw.length);
                for (Device device : devices) {
                    PacketModel answer = device.answer(frame, raw);
                    if (answer != null) {
                        PacketHelper.finish(answer);
                        socket.send(new DatagramPacket(answer.getData(), answer.getData().length, in.getSocketAddress()));
                    }
                }
            } catch (Exception e) {
                // closed
            }
        }
    }

    /** One device: what it is, the router it is on and what it was sent. */
    public class Device {
        public final String mac;
        public final int type, subtype, productId;
        public volatile String ssid, password, bindCode, joinedBy;
        public volatile byte[] userKey;
        public final List<Integer> commands = new CopyOnWriteArrayList<>();

        Device(String mac, int type, int subtype, int productId) {
            this.mac = mac;
            this.type = type;
            this.subtype = subtype;
            this.productId = productId;
        }

        /** Puts the device on the network (without a configuration step). */
        public Device join(String ssid, String password, String bindCode, String via) {
            this.password = password;
            this.bindCode = bindCode;
            this.joinedBy = via;
            this.ssid = ssid;
            return this;
        }

        PacketModel answer(PacketModel frame, byte[] raw) {
            if (frame == null) {
                return ssid == null && raw.length >= 2 && raw.length == 2 + (raw[0] & 0xFF) + (raw[1] & 0xFF)
                        ? joined(raw, 0, null, "hotspot datagram") : null;
            }
            int command = frame.getCommand() & 0xFFFF;
            byte[] body = frame.getBody();
            if (command == 0x8100 && ssid == null && body.length >= 10 && body.length == 10 + (body[8] & 0xFF) + (body[9] & 0xFF)) {
                return joined(body, 8, new String(body, 0, 8, UTF8).trim(), "hotspot frame");
            }
            if (ssid == null) {
                return null;
            }
            commands.add(command);
            switch (command) {
                case 0x4020:
                    return reply(frame, 0x4020, new byte[0]);
                case 0x9400:
                    byte[] key = new byte[32];
                    Arrays.fill(key, (byte) 0x5A);
                    return reply(frame, 0x9200, ByteBuffer.allocate(42).put(new byte[]{127, 0, 0, 1}).putShort((short) port())
                            .putInt(productId).put(key).array());
                case 0x4007:
                    userKey = body;
                    return null;
                default:
                    return null;
            }
        }

        private PacketModel joined(byte[] block, int at, String code, String via) {
            int s = block[at] & 0xFF, p = block[at + 1] & 0xFF;
            join(new String(block, at + 2, s, UTF8), new String(block, at + 2 + s, p, UTF8), code, via);
            PacketModel answer = reply(null, 0x8200, new byte[0]);
            answer.getDeviceInfo().setDeviceType(0);
            answer.getDeviceInfo().setDeviceSubType(0);
            return answer;
        }

        private PacketModel reply(PacketModel to, int command, byte[] body) {
            PacketModel packet = new PacketModel();
            UdpDeviceDataBean info = packet.getDeviceInfo();
            info.setProtocolVersion((byte) 0x42);
            info.setCommandType((short) command);
            info.setDeviceMac(mac);
            info.setDeviceType(type);
            info.setDeviceSubType(subtype);
            info.setCustomerId(7);
            packet.setSeq(to == null ? 0 : to.getSeq());
            packet.setBody(body);
            return packet;
        }
    }
}
