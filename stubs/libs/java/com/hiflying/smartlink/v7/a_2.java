package com.hiflying.smartlink.v7;

import android.content.Context;

import com.calsalio.stubs.radio.RouterSender;

/**
 * Stand-in for the Hi-Flying SmartLink V7 library (served by no registry; its wire protocol is not
 * rebuilt). j() is the single instance, a(context, password, ssid) starts sending the router and
 * h() stops: every 200 ms one UDP datagram "ssid\0password" (UTF-8) goes to
 * NetSettings.broadcastAddress on port (the sending is RouterSender's).
 */
public class a_2 {

    /** Where the stand-in's datagrams go. */
    public static volatile int port = 50012;

    private static final a_2 instance = new a_2();
    private final RouterSender sender = new RouterSender();

    public static a_2 j() {
        return instance;
    }

    public synchronized void a(Context context, String password, String ssid) {
        h();
        sender.start(ssid, password, () -> port, "smartlink-v7");
    }

    public synchronized void h() {
        sender.stop();
    }
}
