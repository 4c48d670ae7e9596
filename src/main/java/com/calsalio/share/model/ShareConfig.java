/*
 * Holds the Weibo app settings (app key, redirect URL, scope, package name) and the session values
 * (uid, access token, refresh token) in a single shared instance. `getInstance` creates that
 * instance the first time it is asked for. `configure` then fills in the four app settings in one
 * call. The setters each return the same object, so calls can be chained.
 */
package com.calsalio.share.model;

public final class ShareConfig {
    /**
     * Null until the first `getInstance` call; every later call returns this same object.
     */
    private static ShareConfig instance;
    /**
     * uid
     */
    private String uid;
    /**
     * access_token
     */
    private String accessToken;
    /**
     * refresh_token
     */
    private String refreshToken;
    private String redirectUrl;
    private String appKey;
    private String scope;
    private String packageName;

    /**
     * Checks for null once without the lock and again inside it, so two threads that both see null
     * still create only one instance.
     */
    public static ShareConfig getInstance() {
        if (instance == null) {
            synchronized (ShareConfig.class) {
                if (instance == null) {
                    instance = new ShareConfig();
                }
            }
        }
        return instance;
    }

    /**
     * Overwrites all four app settings together. The uid and the two tokens are left as they were.
     */
    public void configure(String appKey, String redirectUrl, String scope, String packageName) {
        this.appKey = appKey;
        this.redirectUrl = redirectUrl;
        this.scope = scope;
        this.packageName = packageName;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Returns `this` so setters chain, for example `getInstance().setUid(u).setAccessToken(t)`.
     */
    public ShareConfig setUid(String uid) {
        this.uid = uid;
        return this;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public ShareConfig setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
        return this;
    }

    public String getAppKey() {
        return appKey;
    }

    public ShareConfig setAppKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public ShareConfig setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
        return this;
    }

    public String getScope() {
        return scope;
    }

    public ShareConfig setScope(String scope) {
        this.scope = scope;
        return this;
    }

    public String getPackageName() {
        return packageName;
    }

    public ShareConfig setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public ShareConfig setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }
}
