/*
 * Pairs a device product with the MCU and Bluetooth firmware version strings reported for it. The
 * product is set at construction and can be replaced later. Both versions stay null until their
 * setters run, and toString prints only the two versions, not the product.
 */
package com.calsalio.bind.logic.api.bind.modules.ble.model;

import com.calsalio.bind.logic.bean.device.DeviceProductBean;

/**
 * @描述 版本信息类 获取mcu跟蓝牙信息
 */
public class DeviceVersionInfo {

    /**
     * 设备des
     */
    private DeviceProductBean productBean;

    /**
     * mcu版本
     */
    private String mcuVersion;

    /**
     * 蓝牙版本
     */
    private String bluetoothVersion;

    public DeviceVersionInfo(DeviceProductBean item) {
        productBean = item;
    }


    public DeviceProductBean getProductBean() {
        return productBean;
    }

    public void setProductBean(DeviceProductBean productBean) {
        this.productBean = productBean;
    }

    public String getMcuVersion() {
        return mcuVersion;
    }

    public void setMcuVersion(String mcuVersion) {
        this.mcuVersion = mcuVersion;
    }

    public String getBluetoothVersion() {
        return bluetoothVersion;
    }

    public void setBluetoothVersion(String bluetoothVersion) {
        this.bluetoothVersion = bluetoothVersion;
    }

    @Override
    public String toString() {
        return "mcuVersion:" + mcuVersion + "--bluetoothVersion" + bluetoothVersion;
    }
}
