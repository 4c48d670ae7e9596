package com.calsalio.open.lib.model;

/**
 * The tokens the cloud gives for a third party's (telecom) account and token.
 */
public class ThridAuthModel {
    private String accessToken;
    private long accessTokenExpires;
    private String refreshToken;
    private String openId;

    public String getAccessToken() {
        return accessToken;
    }

    public long getAccessTokenExpires() {
        return accessTokenExpires;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getOpenId() {
        return openId;
    }
}
