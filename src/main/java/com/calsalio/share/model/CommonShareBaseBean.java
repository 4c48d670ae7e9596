/*
 * Holds the values a share is built from, filled through setters after either constructor and read
 * back by the senders, such as WeixinShareHelper. Equality and hashing rest on the same six
 * fields, so a bean can serve as a key or be compared without regard to its bitmap or listener.
 */
package com.calsalio.share.model;

import android.graphics.Bitmap;

import com.calsalio.share.listener.ShareListener;
import com.calsalio.share.manager.CommonSharePlatform;

import java.util.Objects;

/**
 * What every share carries: the platform, title, description, app name, an image (URL or local
 * path, or a bitmap), the target URL, and the listener that hears the outcome.
 */
public class CommonShareBaseBean {

    /**
     * Stays null with the empty constructor until setSharePlatform is called.
     */
    private CommonSharePlatform sharePlatform;
    private String title;
    private String description;
    private String appName;
    private String imgUrl;
    private String targetUrl;
    /**
     * When not null, WeixinShareHelper.shareImage sends this bitmap and ignores imgUrl; a recycled
     * bitmap gets no thumbnail.
     */
    private Bitmap bm;
    /**
     * shareImage calls onShareFail on this when a remote image cannot be loaded, with no null
     * check, so an image share loaded from a URL needs a listener set.
     */
    private ShareListener uiListener;

    public CommonShareBaseBean() {
    }

    public CommonShareBaseBean(CommonSharePlatform sharePlatform) {
        this.sharePlatform = sharePlatform;
    }

    public CommonSharePlatform getSharePlatform() {
        return sharePlatform;
    }

    public void setSharePlatform(CommonSharePlatform sharePlatform) {
        this.sharePlatform = sharePlatform;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public Bitmap getBm() {
        return bm;
    }

    public void setBm(Bitmap bm) {
        this.bm = bm;
    }

    public ShareListener getUiListener() {
        return uiListener;
    }

    public void setUiListener(ShareListener uiListener) {
        this.uiListener = uiListener;
    }

    /**
     * Compares the platform and the texts and URLs; the bitmap and the listener are left out.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so a CommonShareImage never equals a plain
        // CommonShareBaseBean with the same fields, and equals stays symmetric across the
        // subclasses.
        if (o == null || getClass() != o.getClass()) return false;
        CommonShareBaseBean that = (CommonShareBaseBean) o;
        // The enum is compared by identity; Objects.equals counts two null strings as equal.
        return sharePlatform == that.sharePlatform && Objects.equals(title, that.title)
                && Objects.equals(description, that.description) && Objects.equals(appName, that.appName)
                && Objects.equals(imgUrl, that.imgUrl) && Objects.equals(targetUrl, that.targetUrl);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the six fields equals compares, so equal beans get equal hashes;
        // Objects.hash accepts nulls.
        return Objects.hash(sharePlatform, title, description, appName, imgUrl, targetUrl);
    }

    @Override
    public String toString() {
        // getSimpleName gives the runtime subclass, e.g. CommonShareWebpage{sharePlatform=QQ_Zone,
        // title='a', ...}; a null string prints as null inside the quotes.
        return getClass().getSimpleName() + "{sharePlatform=" + sharePlatform + ", title='" + title
                + "', description='" + description + "', appName='" + appName + "', imgUrl='" + imgUrl
                + "', targetUrl='" + targetUrl + "'}";
    }
}
