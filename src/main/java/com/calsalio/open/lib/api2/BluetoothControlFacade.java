/*
 * Thin front for Bluetooth device control. Each operation checks that the MAC address is
 * non-empty, throwing IllegalArgumentException otherwise, then passes the call to the static
 * BluetoothProxy, whose callbacks report the result. init2 sets up BluetoothDeviceManager with a
 * Context and is the only method that calls it directly.
 */
package com.calsalio.open.lib.api2;

import android.content.Context;
import android.text.TextUtils;

import com.calsalio.bluetoothbase.callback.IBleCallback;
import com.calsalio.bluetoothbase.callback.IConnectCallback;
import com.calsalio.bluetoothoperate.manager.BluetoothDeviceManager;
import com.calsalio.bluetoothoperate.proxy.IHetHistoryListener;
import com.calsalio.open.lib.api.facade.ble.BluetoothProxy;

/**
 * <p>主要功能：蓝牙设备控制</p>
 */

public class BluetoothControlFacade {
    private static BluetoothControlFacade instance;

    private final String label = "示例公司通用蓝牙控制api";

    private BluetoothControlFacade() {

    }

    /**
     * Creates the shared instance lazily, inside a class lock, when the field is seen as null.
     */
    public static BluetoothControlFacade getInstance() {
        if (instance == null) {
            synchronized (BluetoothControlFacade.class) {
                instance = new BluetoothControlFacade();
            }
        }
        return instance;
    }

    /**
     * Initialises the BluetoothDeviceManager singleton with the given context.
     */
    public void init2(Context context) {
        BluetoothDeviceManager.getInstance().init(context);
    }

    /**
     * 连接设备
     *
     * @param mac      MAC地址
     * @param callBack 连接回调
     */
    public void connect(String mac, IConnectCallback callBack) {
        // A null or empty MAC fails fast here, before anything reaches the proxy; every method
        // below repeats the same check.
        if (TextUtils.isEmpty(mac)) {
            throw new IllegalArgumentException("mac is null");
        }
        BluetoothProxy.connect(mac, callBack);
    }

    /**
     * 断开连接
     *
     * @param mac
     */
    public void disconnect(String mac) {
        if (TextUtils.isEmpty(mac)) {
            throw new IllegalArgumentException("mac is null");
        }
        BluetoothProxy.disconnectDevice(mac);
    }

    /**
     * 最基本的控制设备操作，只传一个命令即可
     *
     * @param mac
     * @param command  指令ID
     * @param listener 返回状态接口
     */
    public void sendCommand(String mac, int command, IBleCallback listener) {
        if (TextUtils.isEmpty(mac)) {
            throw new IllegalArgumentException("mac is null");
        }
        // command is an instruction ID, and the listener receives the outcome.
        BluetoothProxy.sendCommand(mac, command, listener);
    }

    /**
     * 发送指令并监听历史数据
     *
     * @param mac      MAC地址
     * @param command  指令Id
     * @param listener 蓝牙回调接口
     * @param historyListener 历史数据监听
     */
    public void sendCommandWithHistory(String mac, int command, IBleCallback listener, IHetHistoryListener historyListener) {
        if (TextUtils.isEmpty(mac)) {
            throw new IllegalArgumentException("mac is null");
        }
        // Same as sendCommand, except historyListener also receives the device's history data.
        BluetoothProxy.sendCommandWithHistory(mac, command, listener, historyListener);
    }

    /**
     * 直接往设备端发送此条数据
     *
     * @param mac
     * @param command  指令Id
     * @param listener 蓝牙回调接口
     * @param data     发送数据数组
     */
    public void writeData(String mac, int command, byte[] data, IBleCallback listener) {
        if (TextUtils.isEmpty(mac)) {
            throw new IllegalArgumentException("mac is null");
        }
        // The byte array goes to the device as given, together with the command ID.
        BluetoothProxy.writeData(mac, command, data, listener);
    }

    /**
     * 打开订阅接收端通知
     *
     * @param mac
     * @param command  指令Id
     * @param listener 订阅返回接口
     */
    public void subscribe(String mac, int command, IBleCallback listener) {
        if (TextUtils.isEmpty(mac)) {
            throw new IllegalArgumentException("mac is null");
        }
        // Turns on notifications for the command; the replies arrive on the listener.
        BluetoothProxy.subscribe(mac, command, listener);
    }

}
