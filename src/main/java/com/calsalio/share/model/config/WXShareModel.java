package com.calsalio.share.model.config;

/**
 * WeChat's entry in the share and login configuration (asset hetLoginSDKConfigs.xml): whether friends
 * and Moments sharing and login are on, and their order ids. The field names are the keys in
 * ShareKeys.
 */
public class WXShareModel {
    private boolean doShare;
    private boolean doMomentsShare;
    private boolean doWXLogin;
    private String wxOrderId;
    private String momentsOrderId;
    private String wxLoginId;

    public boolean isDoShare() {
        return doShare;
    }

    public void setDoShare(boolean doShare) {
        this.doShare = doShare;
    }

    public boolean isDoMomentsShare() {
        return doMomentsShare;
    }

    public void setDoMomentsShare(boolean doMomentsShare) {
        this.doMomentsShare = doMomentsShare;
    }

    public void setDoLogin(boolean doLogin) {
        this.doWXLogin = doLogin;
    }

    public String getWxOrderId() {
        return wxOrderId;
    }

    public void setWxOrderId(String wxOrderId) {
        this.wxOrderId = wxOrderId;
    }

    public String getMomentsOrderId() {
        return momentsOrderId;
    }

    public void setMomentsOrderId(String momentsOrderId) {
        this.momentsOrderId = momentsOrderId;
    }

    public void setWxLoginId(String wxLoginId) {
        this.wxLoginId = wxLoginId;
    }
}
