package com.calsalio.udp.core;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;

import com.calsalio.log.Logc;
import com.calsalio.udp.core.Utils.DataType;
import com.calsalio.udp.core.Utils.DeviceCaches;
import com.calsalio.udp.core.Utils.NetSettings;
import com.calsalio.udp.core.broadcast.NetWorkBroadcast;
import com.calsalio.udp.core.callback.PacketListener;
import com.calsalio.udp.core.online.OnlineListener;
import com.calsalio.udp.core.state.DeviceStateCallback;
import com.calsalio.udp.wifi.callback.SendCallback;
import com.calsalio.udp.wifi.model.PacketModel;
import com.calsalio.udp.wifi.model.UdpDeviceDataBean;
import com.calsalio.udp.wifi.packet.PacketHelper;
import com.calsalio.udp.wifi.packet.factory.vopen.OpenPacketFactory;
import com.calsalio.udp.wifi.utils.ByteCodec;
import com.calsalio.xml.protocol.ProtocolManager;
import com.calsalio.xml.protocol.coder.exception.EncodeException;
import com.calsalio.xml.protocol.model.PacketDataBean;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

/**
 * The SDK's LAN UDP endpoint: one socket on NetSettings.localPort that sends PacketHelper frames to
 * devices on NetSettings.lanPort (or raw bytes), reads the frames devices send, keeps who answered in
 * DeviceCaches and hands every frame to the registered PacketListeners. init and release are
 * counted, so each user that inits it releases it once; while in use it follows the Wi-Fi state
 * (NetWorkBroadcast).
 * <p>
 * The device-control session: devices heard from within ONLINE_MILLIS are online; the MACs that
 * registered DeviceStateCallbacks watch are asked for their info (0x9400) every HEARTBEAT_MILLIS and
 * the callbacks hear when one comes online or goes silent. A control frame (command CONTROL, body:
 * the user key, then the protocol-encoded JSON or the caller's bytes) is answered by the device with
 * the same command and sequence number (body: 0 taken, anything else refused); the SendCallback
 * hears the answer, or a TimeoutException after ANSWER_MILLIS. Frames of a known device protocol
 * (xml.protocol) get their JSON decoded before the listeners hear them.
 */
public class UdpManager {

    public static final int DEFAULT_MODE = 0;

    private static final UdpManager instance = new UdpManager();
    private static final Set<PacketListener> listeners = new CopyOnWriteArraySet<>();

    private DatagramSocket socket;
    private Thread receiver;
    private int users;
    private DataType dataType = DataType.OPEN;
    private NetWorkBroadcast wifiReceiver;
    private Context wifiContext;

    public static UdpManager getInstance() {
        return instance;
    }

    public static void register(PacketListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public static void unregister(PacketListener listener) {
        listeners.remove(listener);
    }

    /**
     * Opens the socket for one more user; the first also follows the Wi-Fi state.
     */
    public synchronized void init(Context context) throws IOException {
        open();
        if (users++ == 0 && context != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            wifiReceiver = new NetWorkBroadcast();
            wifiContext = context.getApplicationContext();
            wifiContext.registerReceiver(wifiReceiver, filter);
        }
    }

    /**
     * One user less; the last closes the socket and forgets which devices were heard.
     */
    public synchronized void release(Context context) {
        if (users > 0 && --users == 0) {
            if (wifiReceiver != null) {
                wifiContext.unregisterReceiver(wifiReceiver);
            }
            wifiReceiver = null;
            wifiContext = null;
            if (socket != null) {
                socket.close();
                socket = null;
            }
            heard.clear();
        }
    }

    private synchronized DatagramSocket open() throws IOException {
        if (socket == null || socket.isClosed()) {
            final DatagramSocket s = new DatagramSocket(null);
            s.setReuseAddress(true);
            s.setBroadcast(true);
            s.bind(new InetSocketAddress(NetSettings.localPort));
            socket = s;
            receiver = new Thread(new Runnable() {
                @Override
                public void run() {
                    receive(s);
                }
            }, "udp-receive");
            receiver.setDaemon(true);
            receiver.start();
        }
        return socket;
    }

    /**
     * The local port the socket is bound to (-1 when closed).
     */
    public synchronized int getLocalPort() {
        return socket == null ? -1 : socket.getLocalPort();
    }

    private void receive(DatagramSocket s) {
        byte[] buffer = new byte[2048];
        while (!s.isClosed()) {
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            try {
                s.receive(datagram);
            } catch (IOException e) {
                return;
            }
            PacketModel packet = PacketHelper.decode(datagram.getData(), datagram.getOffset(), datagram.getLength());
            if (packet == null) {
                log("udp: not a frame from " + datagram.getAddress().getHostAddress() + ", " + datagram.getLength() + " bytes");
                continue;
            }
            UdpDeviceDataBean device = packet.getDeviceInfo();
            device.setIp(datagram.getAddress().getHostAddress());
            device.setPort(datagram.getPort());
            if (device.getDeviceMac() != null) {
                DeviceCaches.primaryCache.put(device.getDeviceMac(), device);
                DeviceCaches.secondaryCache.put(device.getIp(), device);
                onDeviceFrame(packet);
            }
            for (PacketListener listener : listeners) {
                try {
                    listener.onPacket(packet);
                } catch (RuntimeException e) {
                    Logc.e("UdpManager", "listener failed: " + e);
                }
            }
        }
    }

    /**
     * Sends a frame (finished first if it has no bytes yet) to its device's IP, or to the broadcast
     * address when it names none.
     */
    public void sendPacket(PacketModel packet) throws IOException {
        if (packet.getData() == null) {
            PacketHelper.finish(packet);
        }
        String ip = packet.getDeviceInfo() == null ? null : packet.getDeviceInfo().getIp();
        sendData(ip, packet.getData());
    }

    /**
     * The same as sendPacket.
     */
    public void send(PacketModel packet) throws IOException {
        sendPacket(packet);
    }

    /**
     * Sends bytes as they are to ip (the broadcast address when null) on the devices' port.
     */
    public void sendData(String ip, byte[] data) throws IOException {
        InetAddress address = InetAddress.getByName(ip != null ? ip : NetSettings.broadcastAddress);
        DatagramSocket s;
        synchronized (this) {
            if (users == 0) {
                throw new IOException("the LAN session is closed");
            }
            s = open();
        }
        s.send(new DatagramPacket(data, data.length, address, NetSettings.lanPort));
    }

    /**
     * Searches the LAN for devices (a 0x4020 frame to every device).
     */
    public void scan() throws RemoteException {
        try {
            scan(null);
        } catch (IOException e) {
            throw new RemoteException(e.toString());
        }
    }

    /**
     * Sends the 0x4020 search to ip, or to every device when ip is null.
     */
    public void scan(String ip) throws IOException {
        PacketModel search = new PacketModel();
        search.getDeviceInfo().setCommandType((short) 0x4020);
        search.getDeviceInfo().setIp(ip);
        sendPacket(search);
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public void log(String msg) {
        Logc.log(Logc.HetLogRecordTag.INFO_WIFI, msg);
    }

    // ---- the device-control session ----

    /** The command of a control frame and of the device's answer to it. */
    public static final short CONTROL = 3;
    static final long HEARTBEAT_MILLIS = 3000;
    static final long ONLINE_MILLIS = 10000;
    static final long ANSWER_MILLIS = 5000;

    private final Set<DeviceStateCallback> stateCallbacks = new CopyOnWriteArraySet<>();
    /** When each device (12 upper-case hex digits) was last heard from, in uptime. */
    private final Map<String, Long> heard = new ConcurrentHashMap<>();
    /** The control frames waiting for their answer, by sequence number: {callback, what was sent}. */
    private final Map<Integer, Object[]> answers = new ConcurrentHashMap<>();
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "udp-send");
        thread.setDaemon(true);
        return thread;
    });
    private Handler handler;

    public void start(Context context) throws IOException {
        init(context);
    }

    public void stop(Context context) {
        release(context);
    }

    public void registerStateCallback(DeviceStateCallback callback) {
        stateCallbacks.add(callback);
        checkOnline();
    }

    public void unregisterStateCallback(DeviceStateCallback callback) {
        stateCallbacks.remove(callback);
    }

    public void addOnlineListener(OnlineListener listener) {
        registerStateCallback(listener);
    }

    public void removeOnlineListener(OnlineListener listener) {
        unregisterStateCallback(listener);
    }

    /**
     * Whether the device of mac (any case, with or without separators) was heard from lately.
     */
    public boolean isOnline(String mac) {
        Long time = mac == null ? null : heard.get(plain(mac));
        return time != null && SystemClock.uptimeMillis() - time <= ONLINE_MILLIS;
    }

    public boolean isDeviceOnline(String mac) {
        return isOnline(mac);
    }

    /**
     * Starts the heartbeat of the watched devices now.
     */
    public void checkOnline() {
        handler().removeCallbacks(heartbeat);
        handler().post(heartbeat);
    }

    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            for (DeviceStateCallback callback : stateCallbacks) {
                callback.update(UdpManager.this);
            }
        }
    };

    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            update.run();
            for (DeviceStateCallback callback : stateCallbacks) {
                for (String mac : callback.getMacs()) {
                    PacketModel query = new OpenPacketFactory().build(OpenPacketFactory.QUERY);
                    address(query, mac);
                    deliver(query, 0);
                }
            }
            if (!stateCallbacks.isEmpty()) {
                handler().postDelayed(this, HEARTBEAT_MILLIS);
            }
        }
    };

    /**
     * Sends JSON to the device of mac, encoded with the device's protocol.
     */
    public void send(String json, byte[] key, String mac, SendCallback callback) {
        PacketDataBean bean = new PacketDataBean();
        bean.setJson(json);
        bean.setDeviceMac(mac);
        bean.setCommand(CONTROL);
        UdpDeviceDataBean device = DeviceCaches.primaryCache.get(plain(mac));
        if (device != null) {
            bean.setDeviceType((short) device.getDeviceType());
            bean.setDeviceSubType((byte) device.getDeviceSubType());
        }
        try {
            send(ProtocolManager.getInstance().encode(bean), key, mac, callback);
        } catch (EncodeException e) {
            callback.onFailure(CONTROL, json, e);
        }
    }

    /**
     * Sends bytes as they are to the device of mac.
     */
    public void send(final byte[] body, byte[] key, String mac, final SendCallback callback) {
        final int seq = ByteCodec.nextSeq();
        OpenPacketFactory factory = new OpenPacketFactory();
        factory.setSeq(seq);
        PacketModel packet = factory.build(CONTROL);
        address(packet, mac);
        byte[] payload = new byte[key.length + body.length];
        System.arraycopy(key, 0, payload, 0, key.length);
        System.arraycopy(body, 0, payload, key.length, body.length);
        packet.setBody(payload);
        // waiting before the frame goes out, so that an answer that comes first finds its callback
        answers.put(seq, new Object[]{callback, body});
        handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                answer(seq, new TimeoutException("no answer from the device"));
            }
        }, ANSWER_MILLIS);
        deliver(packet, seq);
    }

    public void sendToMac(String json, byte[] key, String mac, SendCallback callback) {
        send(json, key, mac, callback);
    }

    public void sendToMacBytes(byte[] body, byte[] key, String mac, SendCallback callback) {
        send(body, key, mac, callback);
    }

    /**
     * Sends bytes as they are to every device.
     */
    public void sendBroadcast(byte[] data) throws IOException {
        sendData(null, data);
    }

    public void sendData(byte[] data) throws IOException {
        sendData(null, data);
    }

    private void address(PacketModel packet, String mac) {
        UdpDeviceDataBean info = packet.getDeviceInfo();
        UdpDeviceDataBean device = DeviceCaches.primaryCache.get(plain(mac));
        info.setDeviceMac(plain(mac));
        if (device != null) {
            info.setIp(device.getIp());
            info.setDeviceType(device.getDeviceType());
            info.setDeviceSubType(device.getDeviceSubType());
        }
    }

    /**
     * Sends a frame off the caller's thread while the session is open; a failure ends the wait of
     * its sequence number.
     */
    private void deliver(final PacketModel packet, final int seq) {
        io.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (UdpManager.this) {
                        if (users == 0) {
                            throw new IOException("the LAN session is closed");
                        }
                        sendPacket(packet);
                    }
                } catch (IOException e) {
                    log("udp: send failed " + e);
                    answer(seq, e);
                }
            }
        });
    }

    /** Ends the wait of a control frame: taken when error is null. */
    private void answer(int seq, Throwable error) {
        Object[] waiting = answers.remove(seq);
        if (waiting != null) {
            SendCallback callback = (SendCallback) waiting[0];
            if (error == null) {
                callback.onSuccess(CONTROL, waiting[1]);
            } else {
                callback.onFailure(CONTROL, waiting[1], error);
            }
        }
    }

    private void onDeviceFrame(PacketModel packet) {
        String mac = packet.getMacAddr();
        boolean online = isOnline(mac);
        heard.put(mac, SystemClock.uptimeMillis());
        if (!online && !stateCallbacks.isEmpty()) {
            handler().post(update);
        }
        byte[] body = packet.getBody();
        if (packet.getCommand() == CONTROL) {
            answer(packet.getSeq(), body.length == 0 || body[0] == 0 ? null : new IOException("refused by the device: " + body[0]));
        } else if (body.length > 0 && ProtocolManager.getInstance().isInitialized()) {
            PacketDataBean bean = new PacketDataBean();
            bean.setDeviceMac(mac);
            bean.setDeviceType((short) packet.getDeviceInfo().getDeviceType());
            bean.setDeviceSubType((byte) packet.getDeviceInfo().getDeviceSubType());
            bean.setCommand(packet.getCommand());
            bean.setBody(body);
            try {
                packet.setJson(ProtocolManager.getInstance().decode(bean));
            } catch (EncodeException e) {
                log("udp: " + e.getMessage());
            }
        }
    }

    private synchronized Handler handler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    private static String plain(String mac) {
        return mac == null ? null : mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
    }
}
