package com.calsalio.bind.logic.bean;

/**
 * The logged-in user as the cloud describes it.
 */
public class UserInfoBean {
    private String userId;
    private String userName;

    public String getUserId() {
        return userId;
    }
}
