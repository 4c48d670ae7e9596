/*
 * Static helpers that turn a MAC and a command into a command object and hand it to the
 * BluetoothDeviceManager singleton. Every method except subscribe builds HetOpenPlatformCmdInfo.
 * sendCommand chooses between read and write by the command number. The history and data variants
 * always write.
 */
package com.calsalio.open.lib.api.facade.ble;

import com.calsalio.bluetoothbase.callback.IBleCallback;
import com.calsalio.bluetoothbase.callback.IConnectCallback;
import com.calsalio.bluetoothoperate.device.HetOpenPlatformBluetoothDevice;
import com.calsalio.bluetoothoperate.manager.BluetoothDeviceManager;
import com.calsalio.bluetoothoperate.manager.model.BluetoothDeviceState;
import com.calsalio.bluetoothoperate.mode.CmdInfo;
import com.calsalio.bluetoothoperate.mode.HetOpenPlatformCmdInfo;
import com.calsalio.bluetoothoperate.proxy.IHetHistoryListener;

/**
 * Open-platform BLE devices by MAC for BluetoothControlFacade, over BluetoothDeviceManager: commands
 * 1011-1020 read the device information and battery, the others are written as frames.
 */
public class BluetoothProxy {

    private static BluetoothDeviceManager manager() {
        return BluetoothDeviceManager.getInstance();
    }

    public static void connect(String mac, IConnectCallback callback) {
        // The device is not connected directly; a state wrapping it is handed to the manager to
        // monitor, and the callback is carried on that state.
        manager().monitor(new BluetoothDeviceState(new HetOpenPlatformBluetoothDevice(mac)).setConnectCallback(callback));
    }

    public static void disconnectDevice(String mac) {
        manager().disconnect(mac);
    }

    public static void sendCommand(String mac, int command, IBleCallback callback) {
        CmdInfo cmdInfo = new HetOpenPlatformCmdInfo(callback).setMac(mac).setCmd(command);
        // Both bounds are inclusive: 1011 and 1020 are read, while 1010 and 1021 are written.
        if (command >= 1011 && command <= 1020) {
            manager().read(cmdInfo);
        } else {
            manager().write(cmdInfo);
        }
    }

    /**
     * The history arrives through the history listener.
     */
    public static void sendCommandWithHistory(String mac, int command, IBleCallback callback, IHetHistoryListener historyListener) {
        // Always a write, whatever the command number, unlike sendCommand.
        manager().write(new HetOpenPlatformCmdInfo(callback).setMac(mac).setCmd(command).setReceivePacket(historyListener));
    }

    public static void writeData(String mac, int command, byte[] data, IBleCallback callback) {
        // The bytes go as the send parameter of a write, whatever the command number.
        manager().write(new HetOpenPlatformCmdInfo(callback).setMac(mac).setCmd(command).setSendParameter(data));
    }

    public static void subscribe(String mac, int command, IBleCallback callback) {
        // Uses a plain CmdInfo, not the open-platform one the other methods build.
        manager().subscribe(new CmdInfo(callback).setMac(mac).setCmd(command));
    }
}
