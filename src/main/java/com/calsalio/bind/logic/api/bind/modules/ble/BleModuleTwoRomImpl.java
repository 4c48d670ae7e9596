/*
 * Module for devices whose binding step connects over GATT and reads two version strings. start
 * stores the callback and bean in fields, because the asynchronous connection and read callbacks
 * report through them. The flow runs in a fixed order: connect, read the first characteristic and
 * store it as the MCU version, read the second characteristic and store it as the Bluetooth
 * version, then clear the client and report success. A failure at any step reports an error,
 * records a readable message with DeviceBindManager and clears the client.
 */
package com.calsalio.bind.logic.api.bind.modules.ble;

import android.bluetooth.BluetoothGatt;

import com.calsalio.basic.AppDelegate;
import com.calsalio.bind.logic.R;
import com.calsalio.bind.logic.api.bind.DeviceBindManager;
import com.calsalio.bind.logic.api.bind.config.ResultCallback;
import com.calsalio.bind.logic.api.bind.modules.ble.model.BelDetailBean;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.bind.logic.utils.BleWifiUtils;
import com.calsalio.bluetoothbase.ViseBluetooth;
import com.calsalio.bluetoothbase.callback.IBleCallback;
import com.calsalio.bluetoothbase.callback.IConnectCallback;
import com.calsalio.bluetoothbase.exception.BleException;
import com.calsalio.bluetoothbase.utils.ConvertUtil;
import com.calsalio.bluetoothbase.utils.HexUtil;
import com.calsalio.log.Logc;

/**
 * 双拷贝蓝牙模块实现类
 */
public class BleModuleTwoRomImpl extends BleModuleBase {
    /**
     * Set by connectDevice before the connection starts. readBluetoothVersion relies on it because
     * it runs outside the original call.
     */
    ResultCallback<DeviceProductBean> callback;
    DeviceProductBean productBean2;
    public enum VersionType {
        AP,
        OTHER,
        MCU,
        BLE
    }


    @Override
    public void start(ResultCallback<DeviceProductBean> callback, DeviceProductBean t) {
        connectDevice(callback, t);
    }

    private void connectDevice(ResultCallback<DeviceProductBean> callback, DeviceProductBean t){
        if (t != null && t.getBleBean() != null) {

            // The same bean object is filled with versions and returned to onSuccess.
            productBean2 = t;
            this.callback = callback;
            BelDetailBean bluetoothLeDevice = t.getBleBean();
            t.setDeviceMacAddr(bluetoothLeDevice.getMac());

            // The bean's brand id is replaced only when the advertised brand is numeric.
            if (BleWifiUtils.isNumeric(bluetoothLeDevice.getBrandId())) {
                t.setBrandId(Integer.valueOf(bluetoothLeDevice.getBrandId()));
            }
            Logc.debug("############### 准备连接蓝牙" + bluetoothLeDevice.getDev().getName());
            //连接设备
            ViseBluetooth.getInstance().connect(bluetoothLeDevice.getDev(), false, new IConnectCallback() {
                @Override
                public void onConnectSuccess(BluetoothGatt gatt, int status) {
                    //连接成功，读取MCU版本
                    Logc.debug("############### 蓝牙连接成功");
                    // The characteristic must be selected before readCharacteristic, because the
                    // read acts on the last selection.
                    ViseBluetooth.getInstance().withUUIDString("0000180a-0000-1000-8000-00805f9b34fb", "00002a28-0000-1000-8000-00805f9b34fb", null);
                    ViseBluetooth.getInstance().readCharacteristic(new IBleCallback<byte[]>() {
                        @Override
                        public void onSuccess(byte[] data, int status) {
                            // The bytes are turned into hex and back into text, then trimmed of
                            // surrounding whitespace.
                            String version = ConvertUtil.convertHexToString(HexUtil.encodeHexStr(data)).trim();
                            productBean2.setMcuVersion(version);
                            // The second read starts only after the first one succeeds, so the two
                            // reads never overlap.
                            BleModuleTwoRomImpl.this.readBluetoothVersion();
                            Logc.debug("============= version=========" + version);
                        }

                        @Override
                        public void onFailure(BleException exception) {
                            callback.onError(new Exception(exception.getDescription()));
                            if (AppDelegate.getAppContext() != null) {
                                DeviceBindManager.getInstance().setErrorMessage(AppDelegate.getAppContext().getResources().getString(R.string.ble_failed_read_error) + exception.getDescription());
                            }
                            clearBleState();
                        }
                    });
                }

                @Override
                public void onConnectFailure(BleException exception) {
                    Logc.debug("############### 蓝牙连接失败");
                    callback.onError(new Exception(exception.getDescription()));
                    if (AppDelegate.getAppContext() != null) {
                        DeviceBindManager.getInstance().setErrorMessage(AppDelegate.getAppContext().getResources().getString(R.string.ble_failed_connect_error));
                    }
                    clearBleState();
                }

                @Override
                public void onDisconnect(String message) {
                    Logc.debug("############### 蓝牙断开");
                }
            });

        }
    }

    private void readBluetoothVersion() {
        // A different characteristic in the same service is selected. This replaces the selection
        // used for the MCU version.
        ViseBluetooth.getInstance().withUUIDString("0000180a-0000-1000-8000-00805f9b34fb", "00002a26-0000-1000-8000-00805f9b34fb", null);
        ViseBluetooth.getInstance().readCharacteristic(new IBleCallback<byte[]>() {
            @Override
            public void onSuccess(byte[] data, int status) {
                String version = ConvertUtil.convertHexToString(HexUtil.encodeHexStr(data)).trim();
                productBean2.setBluetoothVersion(version);
                Logc.debug("============= version=========" + version);
                // The client is cleared before success is reported, so the callback receives a
                // bean whose connection has already been released.
                clearBleState();
                callback.onSuccess(productBean2);
            }

            @Override
            public void onFailure(BleException exception) {
                callback.onError(new Exception(exception.getDescription()));
                if(AppDelegate.getAppContext() != null) {
                    DeviceBindManager.getInstance().setErrorMessage(AppDelegate.getAppContext().getResources().getString(R.string.ble_failed_read_error) + exception.getDescription());
                }
                clearBleState();
            }
        });
    }


    @Override
    protected void clearBleState() {
        ViseBluetooth.getInstance().clear();
    }


    /**
     * 解析版本号到数字
     * @param version
     * @return
     */
    private String parseVersionNumber(String version) {
        int versionNumber = 0;
        try {
            //去除一些特殊字符
            String format = version.replaceAll("\\.", "");
            format = format.replace("V", "");
            versionNumber = Integer.parseInt(format);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } finally {
            // Returning from finally discards any exception, including one caused by a null
            // version, so the result is "0" in every failing case.
            return String.valueOf(versionNumber);
        }
    }
}
