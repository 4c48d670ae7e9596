package com.calsalio.open.lib.model;

/**
 * The user's profile fields that UserService.updateUser sends; null fields stay as they are.
 */
public class HetUserModel {
    private String userName;
    private String avatar;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
