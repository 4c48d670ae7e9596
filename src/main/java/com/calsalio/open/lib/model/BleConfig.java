/*
 * Mutable settings for one Bluetooth LE connection: the target MAC, a device record, a packet
 * codec, callbacks, a bluetooth device object and numeric options such as mode, scan timeout,
 * retry count and send interval. isValid reports whether the two required fields are set. copy and
 * clone produce a shallow duplicate, so a caller can vary the copy's primitive settings without
 * touching the original.
 */
package com.calsalio.open.lib.model;

import android.support.annotation.NonNull;

import com.calsalio.basic.model.DeviceBean;
import com.calsalio.bluetoothbase.callback.IConnectCallback;
import com.calsalio.bluetoothbase.callback.IConnectStatusCallback;
import com.calsalio.bluetoothoperate.device.BaseBluetoothDevice;
import com.calsalio.log.Logc;
import com.calsalio.open.lib.control.listener.PacketCodec;

/**
 * Description:ble配置
 */

public class BleConfig implements Cloneable {
    /**
     * 配网时,链接状态的回调
     */
    private IConnectCallback connectCallback;
    private IConnectStatusCallback statusCallback;
    private DeviceBean deviceBean;
    private PacketCodec deviceController;
    private int mode = 0;
    private BaseBluetoothDevice bluetoothDevice;
    /**
     * The annotation is only a hint; the field starts null until setMacAddress is called, which is
     * why isValid checks it.
     */
    @NonNull
    private String macAddress;
    private int scanTimeout = 0;
    private int retryTimes = 0;
    private int sendInterval = 0;
    private short code;
    private byte flag;

    /**
     * Returns Object as Object.clone declares; copy() gives the same result already typed.
     */
    @Override
    public Object clone() {
        return copy();
    }

    public int getScanTimeout() {
        return scanTimeout;
    }

    public void setScanTimeout(int scanTimeout) {
        this.scanTimeout = scanTimeout;
    }

    public void setStatusCallback(IConnectStatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    public IConnectStatusCallback getStatusCallback() {
        return statusCallback;
    }

    /**
     * Only the MAC and the device record are required; the callbacks, codec, device and numeric
     * settings may stay unset.
     */
    public boolean isValid() {
        return macAddress != null && deviceBean != null;
    }

    @NonNull
    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(@NonNull String macAddress) {
        this.macAddress = macAddress;
    }


    public IConnectCallback getConnectCallback() {
        return connectCallback;
    }

    public void setConnectCallback(IConnectCallback connectCallback) {
        this.connectCallback = connectCallback;
    }


    public BaseBluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BaseBluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        // Zero and negative values are ignored and the previous count is kept; e.g.
        // setRetryTimes(3) then setRetryTimes(0) leaves 3.
        if (retryTimes > 0) {
            this.retryTimes = retryTimes;
        }
    }

    public DeviceBean getDeviceBean() {
        return deviceBean;
    }

    public void setDeviceBean(DeviceBean deviceBean) {
        this.deviceBean = deviceBean;
    }


    public PacketCodec getDeviceController() {
        return deviceController;
    }

    public void setDeviceController(PacketCodec deviceController) {
        this.deviceController = deviceController;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public short getCode() {
        return code;
    }

    public void setCode(short code) {
        this.code = code;
    }

    public byte getFlag() {
        return flag;
    }

    public void setFlag(byte flag) {
        this.flag = flag;
    }

    public int getSendInterval() {
        return sendInterval;
    }

    public void setSendInterval(int sendInterval) {
        this.sendInterval = sendInterval;
    }

    /**
     * super.clone copies the fields one by one, so the copy shares the callbacks, device record,
     * codec and bluetooth device objects with the original, while its primitive fields are
     * independent. If cloning throws, the method logs and returns null.
     */
    public BleConfig copy() {
        BleConfig clone = null;
        try {
            clone = (BleConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            Logc.warn("BleConfig  clone fail");
            e.printStackTrace();
        }
        return clone;
    }


}
