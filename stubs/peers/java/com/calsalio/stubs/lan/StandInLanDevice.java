package com.calsalio.stubs.lan;

import com.calsalio.udp.wifi.model.PacketModel;
import com.calsalio.udp.wifi.model.UdpDeviceDataBean;
import com.calsalio.udp.wifi.packet.PacketHelper;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a Wi-Fi device on the LAN, the device side of the LAN UDP control session
 * (PacketHelper frames) on 127.0.0.1: it answers the app's 0x9400 query (to it or to every
 * device) with its 0x9200 info, takes control frames (command 3: its user key, then its config
 * packet), answers each (0 taken, 1 wrong key) and then reports its new config (command 1), and
 * pushes its run (2) and error (4) data when told. Its packets are laid out as the product's
 * protocol document says (see xml.protocol.ProtocolManager): the config packet is an update flag
 * (a bit per field, the first field lowest) and then the fields, run and error data the fields;
 * each field unsigned, big-endian, in its length. Point NetSettings.lanPort at port().
 */
public class StandInLanDevice implements Closeable {

    public static final short CONFIG = 1;
    public static final short RUN = 2;
    public static final short CONTROL = 3;
    public static final short ERROR = 4;

    /** Each field's value, as the device holds it. */
    public final Map<String, Long> values = new ConcurrentHashMap<>();
    private final Map<Short, Map<String, Integer>> layouts = new ConcurrentHashMap<>();
    private final String mac;
    private final byte[] userKey;
    private final int deviceType;
    private final int deviceSubtype;
    private final int productId;
    private final DatagramSocket socket;
    private volatile SocketAddress app;
    private volatile boolean silent;

    /** A device with a MAC of 12 hex digits, the user key it was bound with, its type and product. */
    public StandInLanDevice(String mac, String userKey, int deviceType, int deviceSubtype, int productId) throws IOException {
        this.mac = mac.toUpperCase();
        this.userKey = userKey.getBytes("UTF-8");
        this.deviceType = deviceType;
        this.deviceSubtype = deviceSubtype;
        this.productId = productId;
        socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::receive, "lan-device-" + mac);
        thread.setDaemon(true);
        thread.start();
    }

    /** The fields of the packet of a command (CONFIG, RUN, ERROR) as "name:length", in order. */
    public StandInLanDevice layout(short command, String... fields) {
        Map<String, Integer> layout = new LinkedHashMap<>();
        for (String field : fields) {
            String[] parts = field.split(":");
            layout.put(parts[0], Integer.parseInt(parts[1]));
            values.putIfAbsent(parts[0], 0L);
        }
        layouts.put(command, layout);
        return this;
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** A silent device hears nothing and answers nothing, as one that has left the network. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** Sends the packet of a command with the device's values to the app that last reached it. */
    public void push(short command) throws IOException {
        if (app == null) {
            throw new IllegalStateException("no app has reached the device yet");
        }
        Map<String, Integer> layout = layouts.get(command);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (command == CONFIG) {
            write(body, (1L << layout.size()) - 1, (layout.size() + 7) / 8);
        }
        for (Map.Entry<String, Integer> field : layout.entrySet()) {
            write(body, values.get(field.getKey()), field.getValue());
        }
        send(command, 0, body.toByteArray());
    }

    @Override
    public void close() {
        socket.close();
    }

    private void receive() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(datagram);
                PacketModel frame = PacketHelper.decode(datagram.getData(), datagram.getOffset(), datagram.getLength());
                String to = frame == null ? null : frame.getMacAddr();
                if (frame == null || silent || to != null && !to.equals(mac)) {
                    continue;
                }
                app = datagram.getSocketAddress();
                if (frame.getCommand() == (short) 0x9400) {
                    send((short) 0x9200, frame.getSeq(), ByteBuffer.allocate(10).put(new byte[]{127, 0, 0, 1})
                            .putShort((short) port()).putInt(productId).array());
                } else if (frame.getCommand() == CONTROL) {
                    byte[] body = frame.getBody();
                    boolean taken = body.length >= userKey.length && Arrays.equals(userKey, Arrays.copyOf(body, userKey.length));
                    if (taken) {
                        apply(ByteBuffer.wrap(body, userKey.length, body.length - userKey.length));
                    }
                    send(CONTROL, frame.getSeq(), new byte[]{(byte) (taken ? 0 : 1)});
                    if (taken) {
                        push(CONFIG);
                    }
                }
            } catch (IOException | RuntimeException e) {
                if (!socket.isClosed()) {
                    System.err.println("lan device " + mac + ": " + e);
                }
            }
        }
    }

    /** Sets the fields whose bit the config packet's update flag has. */
    private void apply(ByteBuffer in) {
        Map<String, Integer> layout = layouts.get(CONFIG);
        long flag = read(in, (layout.size() + 7) / 8);
        int i = 0;
        for (Map.Entry<String, Integer> field : layout.entrySet()) {
            long value = read(in, field.getValue());
            if ((flag >> i++ & 1) != 0) {
                values.put(field.getKey(), value);
            }
        }
    }

    private void send(short command, int seq, byte[] body) throws IOException {
        PacketModel packet = new PacketModel();
        UdpDeviceDataBean info = packet.getDeviceInfo();
        info.setProtocolVersion((byte) 0x42);
        info.setCommandType(command);
        info.setDeviceMac(mac);
        info.setDeviceType(deviceType);
        info.setDeviceSubType(deviceSubtype);
        packet.setSeq(seq);
        packet.setBody(body);
        PacketHelper.finish(packet);
        socket.send(new DatagramPacket(packet.getData(), packet.getData().length, app));
    }

    private static void write(ByteArrayOutputStream out, long value, int length) {
        for (int i = length - 1; i >= 0; i--) {
            out.write((int) (value >>> (8 * i)));
        }
    }

    private static long read(ByteBuffer in, int length) {
        long value = 0;
        for (int i = 0; i < length; i++) {
            value = value << 8 | (in.get() & 0xFF);
        }
        return value;
    }
}
