package com.calsalio.stubs.lan;

import com.calsalio.udp.wifi.model.PacketModel;
import com.calsalio.udp.wifi.model.UdpDeviceDataBean;
import com.calsalio.udp.wifi.packet.PacketHelper;
import com.calsalio.xml.protocol.ProtocolManager;
import com.calsalio.xml.protocol.model.ProtocolBean;

import org.json.JSONObject;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the devices of the platform on a Wi-Fi LAN (a device is not rebuilt), on 127.0.0.1:
 * one UDP socket is the devices' port (NetSettings.lanPort), and every datagram sent to it reaches
 * every device, as a broadcast would; a frame addressed to a MAC is heard by that device alone.
 * Devices speak the project's own LAN frame (PacketHelper). A device that is not on a network yet
 * answers only the router it is given on its hotspot: the 0x8100 frame (body: 8-byte code, SSID and
 * password lengths, SSID, password) or the plain [SSID length][password length][SSID][password]
 * datagram; it takes the router, answers 0x8200 with its MAC alone and is then on the network, as it
 * also is once its radio decoded a configuration broadcast (LinkReceiver). On the network it answers
 * the 0x4020 search, the 0x9400 query with 0x9200 (its address, port, product id and a 32-byte
 * gateway key) and keeps the user key of 0x4007. It is the device side of the LAN control session
 * too: it takes control frames (command 3: its user key, then its config packet), answers each
 * (0 taken, 1 wrong key) and then reports its new config (command 1), and pushes its run (2) and
 * error (4) data when told. Its packets are laid out, and coded by the project's own codec
 * (xml.protocol.ProtocolManager), as the product's protocol document says: the config packet is an
 * update flag (a bit per field, the first field lowest) and then the fields, run and error data the
 * fields; each field unsigned, big-endian, in its length.
 */
public class StandInLan implements Closeable {

    public static final short CONFIG = 1;
    public static final short RUN = 2;
    public static final short CONTROL = 3;
    public static final short ERROR = 4;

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

    /** A device of the given type (a MAC of 12 hex digits), not yet on a network. */
    public Device add(String mac, int type, int subtype, int productId) {
        Device device = new Device(mac.toUpperCase(), type, subtype, productId);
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
                    device.hear(frame, raw, in.getSocketAddress());
                }
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    System.err.println("stand-in lan: " + e);
                }
            }
        }
    }

    /** One device: what it is, the router it is on, what it was sent and the values it holds. */
    public class Device {
        public final String mac;
        public final int type, subtype, productId;
        public volatile String ssid, password, bindCode, joinedBy;
        /** The user key it was bound with (0x4007); control frames must begin with it. */
        public volatile byte[] userKey;
        public final List<Integer> commands = new CopyOnWriteArrayList<>();
        /** Each field's value, as the device holds it. */
        public final Map<String, Long> values = new ConcurrentHashMap<>();
        private final Map<Short, ProtocolBean.Packet> layouts = new ConcurrentHashMap<>();
        private volatile SocketAddress app;
        private volatile boolean silent;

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

        /** The fields of the packet of a command (CONFIG, RUN, ERROR) as "name:length", in order. */
        public Device layout(short command, String... fields) {
            ProtocolBean.Packet packet = new ProtocolBean.Packet(command == CONFIG);
            for (String field : fields) {
                String[] parts = field.split(":");
                packet.names.add(parts[0]);
                packet.lengths.add(Integer.parseInt(parts[1]));
                values.putIfAbsent(parts[0], 0L);
            }
            layouts.put(command, packet);
            return this;
        }

        /** A silent device hears nothing and answers nothing, as one that has left the network. */
        public void setSilent(boolean silent) {
            this.silent = silent;
        }

        /** Sends the packet of a command with the device's values to the app that last reached it. */
        public void push(short command) throws Exception {
            if (app == null) {
                throw new IllegalStateException("no app has reached the device yet");
            }
            ProtocolBean.Packet packet = layouts.get(command);
            JSONObject json = new JSONObject();
            for (String name : packet.names) {
                json.put(name, values.get(name));
            }
            send(reply(null, command, ProtocolManager.encode(packet, json)), app);
        }

        void hear(PacketModel frame, byte[] raw, SocketAddress from) throws Exception {
            String to = frame == null ? null : frame.getMacAddr();
            if (silent || to != null && !to.equals(mac)) {
                return;
            }
            app = from;
            if (frame == null) {
                if (ssid == null && raw.length >= 2 && raw.length == 2 + (raw[0] & 0xFF) + (raw[1] & 0xFF)) {
                    send(joined(raw, 0, null, "hotspot datagram"), from);
                }
                return;
            }
            int command = frame.getCommand() & 0xFFFF;
            byte[] body = frame.getBody();
            if (command == 0x8100 && ssid == null && body.length >= 10 && body.length == 10 + (body[8] & 0xFF) + (body[9] & 0xFF)) {
                send(joined(body, 8, new String(body, 0, 8, UTF8).trim(), "hotspot frame"), from);
                return;
            }
            if (ssid == null) {
                return;
            }
            commands.add(command);
            switch (command) {
                case 0x4020:
                    send(reply(frame, 0x4020, new byte[0]), from);
                    break;
                case 0x9400:
                    byte[] key = new byte[32];
                    Arrays.fill(key, (byte) 0x5A);
                    send(reply(frame, 0x9200, ByteBuffer.allocate(42).put(new byte[]{127, 0, 0, 1}).putShort((short) port())
                            .putInt(productId).put(key).array()), from);
                    break;
                case 0x4007:
                    userKey = body;
                    break;
                case CONTROL:
                    byte[] bound = userKey;
                    boolean taken = bound != null && body.length >= bound.length && Arrays.equals(bound, Arrays.copyOf(body, bound.length));
                    if (taken) {
                        apply(Arrays.copyOfRange(body, bound.length, body.length));
                    }
                    send(reply(frame, CONTROL, new byte[]{(byte) (taken ? 0 : 1)}), from);
                    if (taken) {
                        push(CONFIG);
                    }
                    break;
                default:
                    break;
            }
        }

        /** Sets the fields whose bit the config packet's update flag has. */
        private void apply(byte[] config) throws Exception {
            ProtocolBean.Packet packet = layouts.get(CONFIG);
            JSONObject json = ProtocolManager.decode(packet, config);
            long flag = Long.parseLong(json.getString("updateFlag"), 16);
            for (int i = 0; i < packet.names.size(); i++) {
                if ((flag >> i & 1) != 0) {
                    values.put(packet.names.get(i), json.getLong(packet.names.get(i)));
                }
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

    private synchronized void send(PacketModel packet, SocketAddress to) throws Exception {
        PacketHelper.finish(packet);
        socket.send(new DatagramPacket(packet.getData(), packet.getData().length, to));
    }
}
