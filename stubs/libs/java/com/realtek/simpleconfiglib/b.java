package com.realtek.simpleconfiglib;

import android.content.Context;

import com.calsalio.stubs.radio.RouterSender;

/**
 * Stand-in for the Realtek SimpleConfig library (served by no registry; its wire protocol is not
 * rebuilt). a(ssid) and b(password) take the router, a() starts sending it and b() stops: every
 * 200 ms one UDP datagram "ssid\0password" (UTF-8) goes to NetSettings.broadcastAddress on port
 * (the sending is RouterSender's).
 */
public class b {

    /** Where the stand-in's datagrams go. */
    public static volatile int port = 50011;

    private final Context context;
    private String ssid = "";
    private String password = "";
    private final RouterSender sender = new RouterSender();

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
        sender.start(ssid, password, () -> port, "simpleconfig");
    }

    public void b() {
        sender.stop();
    }
}
