package com.calsalio.share.model.config;

/**
 * QQ's entry in the share and login configuration (asset hetLoginSDKConfigs.xml): whether friends and
 * QZone sharing and login are on, and their order ids. The field names are the keys in ShareKeys.
 */
public class QQShareModel {
    private boolean doShare;
    private boolean doQQZoneShare;
    private boolean doQQLogin;
    private String qqOrderId;
    private String qqZoneOrderId;
    private String qqLoginId;

    public boolean isDoShare() {
        return doShare;
    }

    public void setDoShare(boolean doShare) {
        this.doShare = doShare;
    }

    public boolean isDoQQZoneShare() {
        return doQQZoneShare;
    }

    public void setDoQQZoneShare(boolean doQQZoneShare) {
        this.doQQZoneShare = doQQZoneShare;
    }

    public void setDoQQLogin(boolean doQQLogin) {
        this.doQQLogin = doQQLogin;
    }

    public String getQqOrderId() {
        return qqOrderId;
    }

    public void setQqOrderId(String qqOrderId) {
        this.qqOrderId = qqOrderId;
    }

    public String getQqZoneOrderId() {
        return qqZoneOrderId;
    }

    public void setQqZoneOrderId(String qqZoneOrderId) {
        this.qqZoneOrderId = qqZoneOrderId;
    }

    public void setQqLoginId(String qqLoginId) {
        this.qqLoginId = qqLoginId;
    }
}
