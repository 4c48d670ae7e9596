/*
 * Device states with codes 1 to 3; only the code is kept, and the description passed in is
 * dropped.
 */
package com.calsalio.open.lib.control.manager;

/**
 * 设备状态枚举类
 */
public enum DeviceStatusEnum {
    SERVER_ONLINE(1, "当前大循环在线"),
    OFFLINE(2, "设备离线"),
    UDP_ONLINE(3,"当前小循环在线");




    private int status;

    DeviceStatusEnum(int status, String desc) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
