/*
 * Collects WeChat, QQ and Weibo app credentials, creates each platform's SDK handle and gives them
 * to the ShareManager singleton. The register methods chain in any order; build then copies every
 * stored id and secret onto the manager and calls applyConfig. Because the manager is a singleton,
 * every builder configures the same object, and the latest build overwrites earlier values.
 */
package com.calsalio.open.lib.biz.social;

import android.content.Context;
import android.support.annotation.NonNull;

import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

/**
 * 用于创建ShareManager，提供一些相关信息
 */
public class ShareBuilder {
    private Context context;
    private ShareManager shareManager;
    private String tencentAppId;
    private IWXAPI wxApi;
    private Tencent tencent;
    private IWeiboShareAPI weiboApi;
    private String wechatAppId;
    private String wechatAppSecret;
    private String weiboAppKey;
    private String weiboAppSecret;
    private String weiboRedirectUrl;

    public ShareBuilder(Context context) {
        shareManager = ShareManager.getInstance();
        // The application context, not the caller's, is stored and given to every SDK factory
        // below.
        this.context = context.getApplicationContext();
        shareManager.setContext(this.context);
    }

    /**
     * 注册微信参数
     *
     * @param wechatAppId 微信appId
     */
    public ShareBuilder registerWeixin(@NonNull String wechatAppId, @NonNull String wechatAppSecret) {
        this.wechatAppId = wechatAppId;
        this.wechatAppSecret = wechatAppSecret;
        // A new WeChat API handle is created on every call, unlike the QQ and Weibo handles below.
        wxApi = WXAPIFactory.createWXAPI(context, wechatAppId, false);
        //将应用的appId注册到微信
        wxApi.registerApp(wechatAppId);
        shareManager.setWxApi(wxApi);
        return this;
    }

    /**
     * 注册qq参数
     *
     * @param tencentAppId qqId
     */
    public ShareBuilder registerTencent(@NonNull String tencentAppId) {
        this.tencentAppId = tencentAppId;
        // Only the first call creates the Tencent instance. A later call with a different id still
        // stores that id but keeps the first instance.
        if (tencent == null) {
            tencent = Tencent.createInstance(tencentAppId, context);
        }
        shareManager.setTencent(tencent);
        return this;
    }

    /**
     * 注册微博参数
     *
     * @param weiboAppKey      微博appKey
     * @param weiboAppSecret   微博appSecret
     * @param weiboRedirectUrl 回调url
     */

    public ShareBuilder registerWeibo(@NonNull String weiboAppKey, @NonNull String weiboAppSecret, @NonNull String weiboRedirectUrl) {
        this.weiboAppKey = weiboAppKey;
        this.weiboAppSecret = weiboAppSecret;
        this.weiboRedirectUrl = weiboRedirectUrl;
        if (weiboApi == null) {
            weiboApi = WeiboShareSDK.createWeiboAPI(context, weiboAppKey);
        }
        weiboApi.registerApp();
        shareManager.setWeiboApi(weiboApi);
        shareManager.setWeiboAppKey(weiboAppKey);
        shareManager.setWeiboRedirectUrl(weiboRedirectUrl);
        return this;
    }

    public ShareManager build() {
        // A platform that was never registered passes null here, clearing any value an earlier
        // build set on the shared manager.
        shareManager.setQqAppId(tencentAppId);
        shareManager.setWechatAppId(wechatAppId);
        shareManager.setWechatAppSecret(wechatAppSecret);
        shareManager.setWeiboAppKey(weiboAppKey);
        shareManager.setWeiboAppSecret(weiboAppSecret);
        shareManager.setWeiboRedirectUrl(weiboRedirectUrl);
        shareManager.applyConfig();
        return shareManager;
    }
}
