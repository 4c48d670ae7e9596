/*
 * Decodes device-info replies from the UDP stream and passes them to registered listeners; it also
 * sends the open-protocol query with command 0x9400. Constructing an instance registers it as a
 * PacketListener with UdpManager. onPacket filters for command 0x9200, and parseDeviceInfo fills
 * the packet's UdpDeviceDataBean from the body. notifyListeners then calls each listener while
 * holding the instance lock, so add and remove calls wait until callbacks return. unregister
 * detaches the instance from UdpManager and empties the listener set.
 */
package com.calsalio.udp.core.protocol;

import android.text.TextUtils;

import com.calsalio.udp.core.UdpManager;
import com.calsalio.udp.core.Utils.IpUtils;
import com.calsalio.udp.core.callback.PacketListener;
import com.calsalio.udp.wifi.model.PacketModel;
import com.calsalio.udp.wifi.model.UdpDeviceDataBean;
import com.calsalio.udp.wifi.packet.PacketHelper;
import com.calsalio.udp.wifi.packet.factory.vopen.OpenPacketFactory;
import com.calsalio.udp.wifi.utils.ByteCodec;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DeviceInfoDispatcher implements PacketListener {
    private static volatile DeviceInfoDispatcher instance = null;
    private Set<DeviceInfoListener> listeners = new HashSet<>();

    /**
     * Every instance registers itself, so creating one besides the shared getInstance object adds
     * a second packet receiver.
     */
    public DeviceInfoDispatcher() {
        UdpManager.register(this);
    }

    public static DeviceInfoDispatcher getInstance() {
        if (instance == null) {
            synchronized (DeviceInfoDispatcher.class) {
                if (instance == null) {
                    instance = new DeviceInfoDispatcher();
                }
            }
        }
        return instance;
    }

    public void unregister() {
        UdpManager.unregister(this);
        synchronized (this) {
            listeners.clear();
        }
    }

    /**
     * Null listeners and listeners already present are ignored, so each listener is notified once
     * per device-info packet.
     */
    public synchronized void addListener(DeviceInfoListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }


    public synchronized void removeListener(DeviceInfoListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Returns the sequence number written into the packet. Because the return sits in finally, the
     * caller gets it even when sending throws, and the exception is only printed.
     */
    public int sendOpenCommand() {
        int seq = ByteCodec.nextSeq();
        OpenPacketFactory openPacketFactory = new OpenPacketFactory();
        openPacketFactory.setSeq(seq);
        PacketModel packet = openPacketFactory.build((short) 0x9400);

        PacketHelper.finish(packet);

        try {
            UdpManager.getInstance().sendPacket(packet);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return openPacketFactory.getSeq();
        }

    }

    private void parseDeviceInfo(PacketModel packet) {
        if (TextUtils.isEmpty(packet.getMacAddr())) {
            return;
        }
        UdpDeviceDataBean deviceInfo = packet.getDeviceInfo();
        if (deviceInfo == null) return;


        byte[] pay = packet.getBody();
        if (pay == null) return;
        // The body is read big-endian, ByteBuffer's default: 4 IP bytes, a 2-byte port, a 4-byte
        // product id, then an optional signature. A body under 10 bytes throws
        // BufferUnderflowException out of onPacket.
        ByteBuffer byteBuffer = ByteBuffer.wrap(pay);
        byte[] ip = new byte[4];
        byteBuffer.get(ip);

        String localServerIp = IpUtils.bytesToIp(ip);
        // getShort is signed, so a port of 50000 reads as -15536; the cast back to short keeps the
        // original 16 bits.
        int localServerPort = byteBuffer.getShort();
        int productId = byteBuffer.getInt();
        deviceInfo.setLocalServerIp(localServerIp);
        deviceInfo.setLocalServerPort((short) localServerPort);
        deviceInfo.setProductId(productId);

        //网关签名
        int remaining = byteBuffer.capacity() - byteBuffer.position();
        // The signature is taken only when exactly 32 bytes follow the fixed 10, i.e. a 42-byte
        // body; any other length leaves the key unset.
        if (remaining == 32) {
            byte[] sign = new byte[remaining];
            byteBuffer.get(sign);
            deviceInfo.setGatewaySignKey(sign);
        }

        notifyListeners(deviceInfo);
    }

    public synchronized void notifyListeners(UdpDeviceDataBean bean) {
        if (listeners == null || listeners.size() == 0) {
            return;
        }
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            DeviceInfoListener tmpListener = (DeviceInfoListener) iterator.next();
            tmpListener.onDeviceInfo(bean);
        }

    }

    @Override
    public void onPacket(PacketModel packet) {
        if (packet == null) {
            return;
        }

        if ((short) 0x9200 == packet.getCommand()) {
            parseDeviceInfo(packet);
        }
    }

    public interface DeviceInfoListener<UdpDeviceDataBean> {
        void onDeviceInfo(com.calsalio.udp.wifi.model.UdpDeviceDataBean bean);
    }

}
