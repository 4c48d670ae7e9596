/*
 * One product under a device category, one element of the list DeviceListService.fetchSubDevices
 * returns; it has no setters, so its values come only from the cloud's answer.
 */
package com.calsalio.open.lib.model;

/**
 * A product of a device category (its sub-device).
 */
public class DeviceSubModel {
    private int productId;
    private String productName;
    private String productIcon;
    private String productCode;
    private String deviceSubtypeName;

    public String getProductName() {
        return productName;
    }

    public String getProductIcon() {
        return productIcon;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getDeviceSubtypeName() {
        return deviceSubtypeName;
    }
}
