package com.calsalio.stubs.radio;

import com.calsalio.udp.core.Utils.NetSettings;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.function.IntSupplier;

/**
 * The sender of the stand-ins of two router-sending libraries (the Realtek SimpleConfig library,
 * com.realtek.simpleconfiglib.b, and the Hi-Flying SmartLink V7 library,
 * com.hiflying.smartlink.v7.a_2): from start until stop, every 200 ms one UDP datagram
 * "ssid\0password" (UTF-8) to NetSettings.broadcastAddress on the stand-in's port.
 */
public final class RouterSender {
    private volatile Thread sender;

    public void start(String ssid, String password, final IntSupplier port, String threadName) {
        final byte[] payload = ((ssid == null ? "" : ssid) + "\0" + (password == null ? "" : password)).getBytes(Charset.forName("UTF-8"));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.setBroadcast(true);
                    InetAddress address = InetAddress.getByName(NetSettings.broadcastAddress);
                    while (sender == Thread.currentThread()) {
                        socket.send(new DatagramPacket(payload, payload.length, address, port.getAsInt()));
                        Thread.sleep(200);
                    }
                } catch (Exception e) {
                    // stopped, or the network is gone
                }
            }
        }, threadName);
        thread.setDaemon(true);
        sender = thread;
        thread.start();
    }

    public void stop() {
        Thread thread = sender;
        sender = null;
        if (thread != null) {
            thread.interrupt();
        }
    }
}
