/*
 * Gson fills the fields by their names and sets the int fields to 0 when a key is absent. Only
 * deviceId, userKey and onlineStatus can change after parsing. Being Serializable lets a device go
 * through ACache.put or Base64.objBase64Str. No serialVersionUID is declared, so adding, removing
 * or retyping a field changes the computed one. Copies stored before such a change then fail to
 * read with InvalidClassException.
 */
package com.calsalio.basic.model;

import java.io.Serializable;

/**
 * A device as the cloud describes it (device list, device info); the fields are the cloud's JSON
 * names.
 */
public class DeviceBean implements Serializable {
    private String deviceId;
    private String deviceName;
    private String macAddress;
    private String userKey;
    private String deviceCode;
    /**
     * The int ids cannot tell an absent key from a real 0.
     */
    private int productId;
    private String productIcon;
    private int deviceTypeId;
    private int deviceSubtypeId;
    private int deviceBrandId;
    private int moduleId;
    private int moduleType;
    private String radiocastName;
    private int onlineStatus;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public int getProductId() {
        return productId;
    }

    public String getProductIcon() {
        return productIcon;
    }

    public int getDeviceTypeId() {
        return deviceTypeId;
    }

    public int getDeviceSubtypeId() {
        return deviceSubtypeId;
    }

    public int getDeviceBrandId() {
        return deviceBrandId;
    }

    public int getModuleId() {
        return moduleId;
    }

    public int getModuleType() {
        return moduleType;
    }

    public String getRadiocastName() {
        return radiocastName;
    }

    public int getOnlineStatus() {
        return onlineStatus;
    }

    public void setOnlineStatus(int onlineStatus) {
        this.onlineStatus = onlineStatus;
    }
}
