package com.hiflying.smartlink.v7;

import android.content.Context;

import com.calsalio.udp.core.Utils.NetSettings;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;

/**
 * Stand-in for the Hi-Flying SmartLink V7 library (served by no registry; its wire protocol is not
 * rebuilt). j() is the single instance, a(context, password, ssid) starts sending the router and
 * h() stops: every 200 ms one UDP datagram "ssid\0password" (UTF-8) goes to
 * NetSettings.broadcastAddress on port.
 */
public class a_2 {

    /** Where the stand-in's datagrams go. */
    public static volatile int port = 50012;

    private static final a_2 instance = new a_2();
    private volatile Thread sender;

    public static a_2 j() {
        return instance;
    }

    public synchronized void a(Context context, String password, String ssid) {
        h();
        final byte[] payload = ((ssid == null ? "" : ssid) + "\0" + (password == null ? "" : password)).getBytes(Charset.forName("UTF-8"));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.setBroadcast(true);
                    InetAddress address = InetAddress.getByName(NetSettings.broadcastAddress);
                    while (sender == Thread.currentThread()) {
                        socket.send(new DatagramPacket(payload, payload.length, address, port));
                        Thread.sleep(200);
                    }
                } catch (Exception e) {
                    // stopped, or the network is gone
                }
            }
        }, "smartlink-v7");
        thread.setDaemon(true);
        sender = thread;
        thread.start();
    }

    public synchronized void h() {
        Thread thread = sender;
        sender = null;
        if (thread != null) {
            thread.interrupt();
        }
    }
}
