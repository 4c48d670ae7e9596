package com.calsalio.basic.data.api.token.model;

import java.io.Serializable;

/**
 * A login session as the cloud hands it out: the access token, its lifetime and the refresh token.
 */
public class AuthModel implements Serializable {

    private String accessToken;
    private long accessTokenExpires;
    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }



    public void setAccessTokenExpires(long accessTokenExpires) {
        this.accessTokenExpires = accessTokenExpires;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
