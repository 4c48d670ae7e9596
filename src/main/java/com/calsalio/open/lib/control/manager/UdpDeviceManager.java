/*
 * Runs one process-wide UDP session and passes its events to DeviceObserverHub observers. start
 * initializes UdpManager, registers this class as packet listener and registers udpCallback for
 * online changes; stop undoes the same three steps in the same order. Incoming packets are routed
 * by command number to received, sent or response notices, and online changes go straight to
 * notifyDeviceOnline. Outgoing data is sent as JSON or as binary, depending on its runtime type.
 */
package com.calsalio.open.lib.control.manager;

import android.text.TextUtils;

import com.calsalio.basic.AppDelegate;
import com.calsalio.log.Logc;
import com.calsalio.open.lib.control.manager.observer.DeviceObserverHub;
import com.calsalio.udp.core.UdpManager;
import com.calsalio.udp.core.callback.PacketDispatcher;
import com.calsalio.udp.core.callback.PacketListener;
import com.calsalio.udp.core.state.DeviceStateCallback;
import com.calsalio.udp.wifi.callback.SendCallback;
import com.calsalio.udp.wifi.model.PacketModel;

import lombok.SneakyThrows;

public class UdpDeviceManager extends DeviceObserverHub implements PacketListener {

    private static volatile UdpDeviceManager instance = null;

    /**
     * 单例
     *
     * @return
     */
    public static UdpDeviceManager getInstance() {
        // Double-checked locking on the volatile field yields a single instance even when threads
        // race on the first call.
        if (instance == null) {
            synchronized (UdpDeviceManager.class) {
                if (instance == null) {
                    instance = new UdpDeviceManager();
                }
            }
        }
        return instance;
    }


    /**
     * 开始启动小循环模式和发起连接
     */
    public void start() {


        // 1.初始化udpManager
        try {
            // Init errors are printed and swallowed, so the listener and callback are still
            // registered.
            UdpManager.getInstance().init(AppDelegate.getAppContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 2.1 订阅/取消监听udp广播
        PacketDispatcher.register(this);

        // 3.启动小循环
        UdpManager.getInstance().registerStateCallback(udpCallback);

    }

    /**
     * 关闭udp连接(处理小循环等)
     */
    public void stop() {
        // 1. 取消初始化udpManager，释放掉资源
        try {
            // Release errors are printed and swallowed, so unregistering still happens.
            UdpManager.getInstance().release(AppDelegate.getAppContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 2.订阅/取消udp广播
        PacketDispatcher.unregister(this);

        // 3. 取消小循环
        UdpManager.getInstance().unregisterStateCallback(udpCallback);

    }


    public void startDevice(String mac) {
        if (!TextUtils.isEmpty(mac)) {
            // A null or empty MAC is ignored.
            udpCallback.start(mac);
        }
    }

    public void stopDevice(String mac) {
        if (!TextUtils.isEmpty(mac)) {
            // Any non-empty mac stops the callback; the mac itself is not passed on.
            udpCallback.stop();
        }

    }


    // UDP回调监听
    private DeviceStateCallback udpCallback = new DeviceStateCallback() {
        @Override
        public void onOnlineChanged(boolean isOnline, String macAddress) {

            Logc.info("####onLine " + macAddress   + " " +  Thread.currentThread().getName());
            // 更新是否在线状态
            notifyDeviceOnline(isOnline, macAddress);
        }
    };

    @Override
    public void onPacket(PacketModel packetModel) {
        if (packetModel != null) {
            // Command 1 goes to notifyDataReceived, 2 to notifyDataSent and 4 to
            // notifyDataResponse. A null packet, or any other command, is dropped.
            switch (packetModel.getCommand()) {
                case 1:
                    //回调
                    notifyDataReceived(packetModel.getMacAddr(), packetModel.getBody(), packetModel.getJson());
                    break;
                case 2:
                    notifyDataSent(packetModel.getMacAddr(), packetModel.getBody(), packetModel.getJson());
                    break;
                case 4:
                    notifyDataResponse(packetModel.getMacAddr(), packetModel.getBody(), packetModel.getJson());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 判断是否在线
     *
     * @param mac
     * @return
     */
    public boolean isOnline(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return false;
        } else {
            // The MAC is upper-cased before lookup, so callers may pass either case.
            return UdpManager.getInstance().isOnline(mac.toUpperCase());
        }
    }

    /**
     * 根据数据类型发送JSON或二进制包
     *
     * @param data
     * @param packet
     * @param mac
     * @param callback
     */
    @SneakyThrows
    public <T> void sendPacket(T data, final byte[] packet, final String mac, final SendCallback callback) {
        // Only String data (sent as JSON) and byte[] data (sent as a body) are handled. Any other
        // type, including null, sends nothing and never calls the callback. SneakyThrows lets any
        // checked exception from UdpManager escape without a throws clause.
        if (data instanceof String) {
            final String json = (String) data;
            UdpManager.getInstance().send(json, packet, mac, callback);
        } else if (data instanceof byte[]) {
            final byte[] body = (byte[]) data;
            UdpManager.getInstance().send(body, packet, mac, callback);
        }
    }

    @SneakyThrows
    public void sendBroadcast(byte[] data) {
        // As in sendPacket, SneakyThrows lets checked exceptions escape undeclared.
        UdpManager.getInstance().sendBroadcast(data);
    }
}
