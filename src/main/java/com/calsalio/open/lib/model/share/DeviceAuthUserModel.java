/*
 * One shared-with user as the cloud answers it; there are no setters, so callers read its id, name
 * and avatar through the getters.
 */
package com.calsalio.open.lib.model.share;

/**
 * A user a device is shared with.
 */
public class DeviceAuthUserModel {
    private String deviceId;
    private String userId;
    private String userName;
    private String avatar;
    private String permission;

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getAvatar() {
        return avatar;
    }
}
