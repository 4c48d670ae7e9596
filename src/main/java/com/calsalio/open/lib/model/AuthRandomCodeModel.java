package com.calsalio.open.lib.model;

/**
 * The tokens a checked random code gives, and the openId of the account for the app.
 */
public class AuthRandomCodeModel {
    private String accessToken;
    private long expiresIn;
    private String refreshToken;
    private String openId;

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getOpenId() {
        return openId;
    }
}
