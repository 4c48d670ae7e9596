package com.calsalio.udp.core.smartlink;

import android.content.Context;

import com.calsalio.bind.logic.api.bind.modules.smartlink2.UdpBroadcaster;
import com.calsalio.log.Logc;
import com.calsalio.udp.core.UdpManager;
import com.calsalio.udp.core.callback.PacketListener;
import com.calsalio.udp.core.smartlink.callback.OnDeviceFoundListener;
import com.calsalio.udp.core.smartlink.callback.SmartLinkListener;
import com.calsalio.udp.wifi.model.PacketModel;
import com.calsalio.udp.wifi.model.UdpDeviceDataBean;

import java.nio.charset.Charset;

/**
 * Finds the devices that come onto the LAN while they are being configured. From init to release it
 * searches the LAN once a second (UdpManager.scan) and hands every device that answers (any frame
 * that carries a MAC) to the OnDeviceFoundListener, and the reply (0x8200) of a device that took
 * the router from the phone on its hotspot to the SmartLinkListener. startSmartLink
 * also broadcasts the router's credentials in the smart-link length coding (UdpBroadcaster).
 */
public class SmartLinkManager {

    private final OnDeviceFoundListener<UdpDeviceDataBean> foundListener;
    private volatile SmartLinkListener listener;
    private volatile Thread searcher;
    private boolean started;

    private final PacketListener packetListener = new PacketListener() {
        @Override
        public void onPacket(PacketModel packet) {
            UdpDeviceDataBean device = packet.getDeviceInfo();
            if (device == null || device.getDeviceMac() == null) {
                return;
            }
            SmartLinkListener l = listener;
            if (l != null && packet.getCommand() == (short) 0x8200) {
                l.onReceive(device);
            }
            if (foundListener != null) {
                foundListener.onDeviceFound(device);
            }
        }
    };

    public SmartLinkManager(OnDeviceFoundListener<UdpDeviceDataBean> foundListener) {
        this.foundListener = foundListener;
    }

    /**
     * Starts listening and searching; a second init before release does nothing.
     */
    public synchronized void init(Context context) throws Exception {
        if (started) {
            return;
        }
        UdpManager.getInstance().init(context);
        UdpManager.register(packetListener);
        started = true;
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (searcher == Thread.currentThread()) {
                    try {
                        UdpManager.getInstance().scan(null);
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        Logc.e("SmartLinkManager", "search failed: " + e);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ie) {
                            return;
                        }
                    }
                }
            }
        }, "smartlink-search");
        thread.setDaemon(true);
        searcher = thread;
        thread.start();
    }

    /**
     * Broadcasts ssid, pwd and the private data priv (may be null) until release. type (the
     * router's security), complete and startSpendTime are only logged.
     */
    public void startSmartLink(String ssid, short type, String pwd, String priv, boolean complete, int startSpendTime) {
        Logc.info("smartlink start ssid=" + ssid + " type=" + type + " complete=" + complete + " after=" + startSpendTime);
        Charset utf8 = Charset.forName("UTF-8");
        UdpBroadcaster.getInstance().send(ssid == null ? new byte[0] : ssid.getBytes(utf8),
                pwd == null ? new byte[0] : pwd.getBytes(utf8), priv == null ? new byte[0] : priv.getBytes(utf8));
    }

    /**
     * Sends data as it is to the device at ip.
     */
    public void sendData(String ip, byte[] data) {
        try {
            UdpManager.getInstance().sendData(ip, data);
        } catch (Exception e) {
            Logc.e("SmartLinkManager", "send to " + ip + " failed: " + e);
        }
    }

    public void setListener(SmartLinkListener listener) {
        this.listener = listener;
    }

    /**
     * Stops searching and broadcasting and lets the LAN endpoint go.
     */
    public synchronized void release(Context context) {
        Thread thread = searcher;
        searcher = null;
        if (thread != null) {
            thread.interrupt();
        }
        UdpBroadcaster.getInstance().stop();
        if (started) {
            started = false;
            UdpManager.unregister(packetListener);
            UdpManager.getInstance().release(context);
        }
    }
}
