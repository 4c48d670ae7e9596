/*
 * Process-wide holder for the app id and key used to start authorization. It is created lazily as
 * a single instance, and both values stay null until the setters run.
 */
package com.calsalio.open.lib.auth;

public class AuthConfig {

    private String appId;//唯一标识

    private String appKey;//秘钥（与appId对应）

    private AuthConfig() {
    }

    /**
     * volatile, together with the two null checks in getInstance, stops threads from seeing a
     * half-built instance or creating two.
     */
    private static volatile AuthConfig instance;

    public static AuthConfig getInstance() {
        if (instance == null) {
            synchronized (AuthConfig.class) {
                if (instance == null) {
                    instance = new AuthConfig();
                }
            }
        }
        return instance;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    @Override
    public String toString() {
        return "HetAuthMess{" +
                "appId='" + appId + '\'' +
                ", appKey='" + appKey + '\'' +
                '}';
    }
}
