package com.calsalio.bind.logic.bean;

/**
 * The cloud's answer to a bind: the new device's id and its user key.
 */
public class BindSucessBean {
    private String deviceId;
    private String userKey;

    public String getDeviceId() {
        return deviceId;
    }

    public String getUserKey() {
        return userKey;
    }
}
