package com.calsalio.udp.core;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.RemoteException;

import com.calsalio.log.Logc;
import com.calsalio.udp.core.Utils.DataType;
import com.calsalio.udp.core.Utils.DeviceCaches;
import com.calsalio.udp.core.Utils.NetSettings;
import com.calsalio.udp.core.broadcast.NetWorkBroadcast;
import com.calsalio.udp.core.callback.PacketListener;
import com.calsalio.udp.wifi.model.PacketModel;
import com.calsalio.udp.wifi.model.UdpDeviceDataBean;
import com.calsalio.udp.wifi.packet.PacketHelper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The SDK's LAN UDP endpoint: one socket on NetSettings.localPort that sends PacketHelper frames to
 * devices on NetSettings.lanPort (or raw bytes), reads the frames devices send, keeps who answered in
 * DeviceCaches and hands every frame to the registered PacketListeners. init and release are
 * counted, so each user that inits it releases it once; while in use it follows the Wi-Fi state
 * (NetWorkBroadcast).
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
     * One user less; the last closes the socket.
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
        open().send(new DatagramPacket(data, data.length, address, NetSettings.lanPort));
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
        Logc.a(Logc.HetLogRecordTag.INFO_WIFI, msg);
    }
}
