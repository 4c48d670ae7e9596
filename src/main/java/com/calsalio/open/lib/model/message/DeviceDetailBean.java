package com.calsalio.open.lib.model.message;

/**
 * The device a message is about.
 */
public class DeviceDetailBean {
    private String deviceId;
    private String deviceName;
    private int productId;
    private String productName;
    private String productIcon;
    private int onlineStatus;
}
