/*
 * Serializable holder of WeChat's tokens and account ids; only the access token has a setter.
 */
package com.calsalio.thirdlogin.model;

import java.io.Serializable;

/**
 * WeChat's OAuth token answer (code exchange and refresh), kept by WxAuthStore.
 */
public class WXAuthModel implements Serializable {
    /**
     * A fixed serialVersionUID keeps stored instances readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String access_token;
    private String refresh_token;
    private String openid;
    private String unionid;

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public String getOpenid() {
        return openid;
    }

    public String getUnionid() {
        return unionid;
    }
}
