package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * Stand-in for the Weibo SDK (served by no registry; Weibo sign-in and sharing are not rebuilt):
 * the access token a sign-in hands back ("access_token", "expires_in" in seconds, and the user's
 * "uid").
 */
public class Oauth2AccessToken {
    private final String token;
    private final long expiresTime;
    private String uid;

    public Oauth2AccessToken(String token, long expiresTime) {
        this.token = token;
        this.expiresTime = expiresTime;
    }

    public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
        if (bundle == null) {
            return new Oauth2AccessToken(null, 0);
        }
        long expiresIn;
        try {
            expiresIn = Long.parseLong(bundle.getString("expires_in", "0"));
        } catch (NumberFormatException e) {
            expiresIn = 0;
        }
        Oauth2AccessToken token = new Oauth2AccessToken(bundle.getString("access_token"), System.currentTimeMillis() + expiresIn * 1000);
        token.uid = bundle.getString("uid");
        return token;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token) && System.currentTimeMillis() < expiresTime;
    }

    public String getToken() {
        return token;
    }

    public long getExpiresTime() {
        return expiresTime;
    }

    public String getUid() {
        return uid;
    }
}
