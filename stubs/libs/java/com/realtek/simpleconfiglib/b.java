package com.realtek.simpleconfiglib;

import android.content.Context;

import com.calsalio.udp.core.Utils.NetSettings;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;

/**
 * Stand-in for the Realtek SimpleConfig library (served by no registry; its wire protocol is not
 * rebuilt). a(ssid) and b(password) take the router, a() starts sending it and b() stops: every
 * 200 ms one UDP datagram "ssid\0password" (UTF-8) goes to NetSettings.broadcastAddress on port.
 */
public class b {

    /** Where the stand-in's datagrams go. */
    public static volatile int port = 50011;

    private final Context context;
    private String ssid = "";
    private String password = "";
    private volatile Thread sender;

    public b(Context context) {
        this.context = context;
    }

    public void a(String ssid) {
        this.ssid = ssid == null ? "" : ssid;
    }

    public void b(String password) {
        this.password = password == null ? "" : password;
    }

    public void a() {
        final byte[] payload = (ssid + "\0" + password).getBytes(Charset.forName("UTF-8"));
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
        }, "simpleconfig");
        thread.setDaemon(true);
        sender = thread;
        thread.start();
    }

    public void b() {
        Thread thread = sender;
        sender = null;
        if (thread != null) {
            thread.interrupt();
        }
    }
}
