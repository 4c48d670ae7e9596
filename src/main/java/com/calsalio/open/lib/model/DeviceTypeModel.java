/*
 * One device category as fetchDeviceTypes lists it; its id is the value fetchDevices and
 * fetchSubDevices send under deviceTypeId.
 */
package com.calsalio.open.lib.model;

/**
 * A device category of the cloud's product catalog.
 */
public class DeviceTypeModel {
    private int deviceTypeId;
    private String deviceTypeName;
    private String deviceTypeIcon;

    public int getDeviceTypeId() {
        return deviceTypeId;
    }

    public String getDeviceTypeName() {
        return deviceTypeName;
    }

    public String getDeviceTypeIcon() {
        return deviceTypeIcon;
    }
}
