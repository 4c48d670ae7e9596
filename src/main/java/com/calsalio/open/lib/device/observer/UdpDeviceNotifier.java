/*
 * Connects the UDP layer to the listener registries of DeviceNotifier through one shared instance.
 * start launches UdpManager, registers this object for incoming packets and adds an online
 * listener for connectivity; stop undoes all three. Incoming packets are routed by command number
 * to the data dispatch methods, and online changes go to notifyOnlineChanged. Outgoing packets and
 * raw bytes go straight to UdpManager.
 */
package com.calsalio.open.lib.device.observer;

import android.text.TextUtils;

import com.calsalio.basic.AppDelegate;
import com.calsalio.log.Logc;
import com.calsalio.udp.core.UdpManager;
import com.calsalio.udp.core.callback.PacketDispatcher;
import com.calsalio.udp.core.callback.PacketListener;
import com.calsalio.udp.core.online.OnlineListener;
import com.calsalio.udp.wifi.callback.SendCallback;
import com.calsalio.udp.wifi.model.PacketModel;

import lombok.SneakyThrows;

/**
 * Udp 设备通知类
 */
public class UdpDeviceNotifier extends DeviceNotifier implements PacketListener {


    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile UdpDeviceNotifier instance = null;


    public static UdpDeviceNotifier getInstance() {
        if (instance == null) {
            synchronized (UdpDeviceNotifier.class) {
                if (instance == null) {
                    instance = new UdpDeviceNotifier();
                }
            }
        }
        return instance;
    }


    /**
     * 启动监听
     */
    public void start() {
        // A failure to start UdpManager is only printed; the packet and online registrations below
        // still happen.
        try {
            UdpManager.getInstance().start(AppDelegate.getAppContext());
        } catch (Exception e) {
            e.printStackTrace();
        }


        PacketDispatcher.register(this);

        UdpManager.getInstance().addOnlineListener(udpListener);
    }

    /**
     * 停止监听
     */
    public void stop() {

        try {
            UdpManager.getInstance().stop(AppDelegate.getAppContext());
        } catch (Exception e) {
            e.printStackTrace();
        }


        PacketDispatcher.unregister(this);

        UdpManager.getInstance().removeOnlineListener(udpListener);

    }

    /**
     * 重新连接某个设备
     *
     * @param mac
     */
    public void reconnectDevice(String mac) {

        if (!TextUtils.isEmpty(mac)) {
            // Delegates to the online listener's reconnect; an empty MAC is ignored.
            udpListener.reconnect(mac);
        }

    }

    /**
     * 断开设备连接
     *
     * @param mac
     */
    public void disconnectDevice(String mac) {

        if (!TextUtils.isEmpty(mac)) {
            udpListener.disconnect();
        }
    }


    @Override
    public void onPacket(PacketModel packet) {


        if (packet != null) {
            // Commands 1, 2 and 4 map to the first, second and third data callbacks; any other
            // command, such as 3, is dropped. Example: a command-4 packet for "AA:BB" reaches
            // onDataThird of listeners whose MAC is "aa:bb".
            switch (packet.getCommand()) {
                case 1:
                    dispatchData(packet.getMacAddr(), packet.getBody(), packet.getJson());
                    break;
                case 2:
                    dispatchDataSecond(packet.getMacAddr(), packet.getBody(), packet.getJson());
                    break;
                case 4:
                    dispatchDataThird(packet.getMacAddr(), packet.getBody(), packet.getJson());
                    break;
                default:
                    break;
            }
        }
    }


    public boolean isDeviceOnline(String mac) {

        boolean onLine = false;

        if (!TextUtils.isEmpty(mac)) {

            // Upper-cased before the lookup; an empty or null MAC reports offline.
            mac = mac.toUpperCase();
            onLine = UdpManager.getInstance().isDeviceOnline(mac);
        }
        return onLine;
    }


    /**
     * 发送控制数据包给设备
     *
     * @param mac      设备 mac，String 或 byte[]
     * @param body     数据
     * @param json     json 数据
     * @param listener 发送回调
     */
    @SneakyThrows
    public <T> void sendPacket(T mac, byte[] body, String json, SendCallback listener) {

        // The MAC's type picks the call: String goes to sendToMac and byte[] to sendToMacBytes,
        // while any other type, or null, sends nothing. Checked exceptions escape undeclared
        // through @SneakyThrows.
        if (mac instanceof String) {
            UdpManager.getInstance().sendToMac((String) mac, body, json, listener);

        } else if (mac instanceof byte[]) {
            UdpManager.getInstance().sendToMacBytes((byte[]) mac, body, json, listener);

        }
    }

    @SneakyThrows
    public void sendRaw(byte[] data) {
        UdpManager.getInstance().sendData(data);
    }


    /**
     * Created with the instance, so it exists before start registers it, and stop removes this
     * same object.
     */
    private OnlineListener udpListener = new OnlineListener() {
        @Override
        public void onOnlineChanged(boolean connected, String mac) {
            Logc.info("####onLine " + mac + " " + Thread.currentThread().getName());
            notifyOnlineChanged(connected, mac);
        }
    };


}
