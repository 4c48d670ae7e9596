/*
 * Bluetooth link states with codes 1 to 3; the description argument is not stored.
 */
package com.calsalio.open.lib.control.manager;

/**
 * 蓝牙设备状态枚举类
 */
public enum BleStatusEnum {
    ONLINE(1, "在线"),
    OFFLINE(2, "设备离线"),
    RECONNECT(3, "设备重连中");



    private int status;

    BleStatusEnum(int status, String desc) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
