/*
 * Holds the shared device status codes and the string keys used to pass device status.
 */
package com.calsalio.sdk.demo.constant;

/**
 * Description : DeviceStatus
 */
public interface DeviceStatus {
    int STATUS_ONE = 1;
    int STATUS_TWO = 2;

    /**
     * key
     */
    String STATUS_DEVICE_KEY = "status_devcie";
    /**
     * 不存在设备
     */
    String NOT_EXIST_DEVICE = "not_exist_device";
}
