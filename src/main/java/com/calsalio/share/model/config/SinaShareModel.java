package com.calsalio.share.model.config;

/**
 * Sina Weibo's entry in the share and login configuration (asset hetLoginSDKConfigs.xml): whether
 * sharing and login are on, and their order ids. The field names are the keys in ShareKeys.
 */
public class SinaShareModel {
    private boolean doShare;
    private boolean doSinaLogin;
    private String shareId;
    private String sinaLoginId;

    public boolean isDoShare() {
        return doShare;
    }

    public void setDoShare(boolean doShare) {
        this.doShare = doShare;
    }

    public void setDoLogin(boolean doLogin) {
        this.doSinaLogin = doLogin;
    }

    public String getShareId() {
        return shareId;
    }

    public void setShareId(String shareId) {
        this.shareId = shareId;
    }

    public void setSinaLoginId(String sinaLoginId) {
        this.sinaLoginId = sinaLoginId;
    }
}
