package com.calsalio.open.lib.model;

import java.io.Serializable;

/**
 * The session an authorisation gives: the access token, its lifetime in seconds and the refresh
 * token. Stored by AuthLoginStore.
 */
public class AuthLoginModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String accessToken;
    private long expiresIn;
    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
