package com.calsalio.bind.logic.bean;

/**
 * A device that a router or gateway reports: its product, type, subtype and MAC.
 */
public class RouterBean {
    private int deviceTypeId;
    private int deviceSubtypeId;
    private int productId;
    private String deviceMacAddr;

    public int getDeviceTypeId() {
        return deviceTypeId;
    }

    public int getDeviceSubtypeId() {
        return deviceSubtypeId;
    }

    public int getProductId() {
        return productId;
    }

    public String getDeviceMacAddr() {
        return deviceMacAddr;
    }
}
