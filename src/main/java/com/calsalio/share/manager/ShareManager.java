/*
 * Holds one process-wide configuration: the platform SDK objects, the app credentials and a
 * ShareOperate delegate. The nested Builder fills it, and the share methods read it. Builder's
 * constructor fetches the singleton, stores the application context and starts an async config
 * load. wxConfig, qqConfig and weiboConfig create the SDK objects and set them on the singleton at
 * once, and build copies the credentials and pushes them into ShareConfig. Each share method
 * resolves the SDK object for the bean's platform and hands both to the delegate, so
 * setShareOperate must be called before sharing.
 */
package com.calsalio.share.manager;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.calsalio.share.callback.ShareOperate;
import com.calsalio.share.helper.ShareCallbackManager;
import com.calsalio.share.helper.ShareConfigLoader;
import com.calsalio.share.model.CommonShareBaseBean;
import com.calsalio.share.model.CommonShareMusic;
import com.calsalio.share.model.CommonShareTextOnly;
import com.calsalio.share.model.CommonShareVideo;
import com.calsalio.share.model.CommonShareWebpage;
import com.calsalio.share.model.ShareConfig;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

/**
 * Description :初始化操作类
 */
public class ShareManager {

    /**
     * Created lazily by getInstance; every Builder and every caller work on this one object.
     */
    private static ShareManager instance;

    private Context context;
    private IWXAPI wxApi;
    public Tencent tencent;
    public IWeiboShareAPI weiboApi;
    private String wxAppId;
    private String wxAppSecret;
    /**
     * The share methods read this field directly and throw NullPointerException if it was never
     * set, whereas getShareOperate throws with a message.
     */
    public ShareOperate shareOperate;
    public SsoHandler ssoHandler;

    private ShareManager() {
    }

    public void setSsoHandler(SsoHandler ssoHandler) {
        this.ssoHandler = ssoHandler;
    }

    public void setWeiboAppKey(String weiboAppKey) {
        this.weiboAppKey = weiboAppKey;
    }

    private String weiboRedirectUrl;
    private String tencentAppId;
    private String tencentAppKey;
    private String weiboAppKey;
    private String scope;
    public String defaultWeiboScope = "email,direct_messages_read,direct_messages_write," +
            "friendships_groups_read,friendships_groups_write,statuses_to_me_read," +
            "follow_app_official_microblog," + "invitation_write";
    public void setScope(String scope) {
        this.scope=scope;
    }
    public String getWeiboAppKey() {
        return weiboAppKey;
    }
    public String getScope() {
        return scope;
    }
    public String getWxAppId() {
        return wxAppId;
    }

    public void setWxAppId(String wxAppId) {
        this.wxAppId = wxAppId;
    }

    public String getWxAppSecret() {
        return wxAppSecret;
    }

    public void setWxAppSecret(String wxAppSecret) {
        this.wxAppSecret = wxAppSecret;
    }

    public String getWeiboRedirectUrl() {
        return weiboRedirectUrl;
    }

    public void setWeiboRedirectUrl(String weiboRedirectUrl) {
        this.weiboRedirectUrl = weiboRedirectUrl;
    }

    public String getTencentAppId() {
        return tencentAppId;
    }

    public void setTencentAppId(String tencentAppId) {
        this.tencentAppId = tencentAppId;
    }


    public String getTencentAppKey() {
        return tencentAppKey;
    }

    public void setTencentAppKey(String tencentAppKey) {
        this.tencentAppKey = tencentAppKey;
    }

    private void setWxApi(IWXAPI wxApi) {
        this.wxApi = wxApi;
    }

    private void setTencent(Tencent tencent) {
        this.tencent = tencent;
    }

    private void setWeiboApi(IWeiboShareAPI weiboApi) {
        this.weiboApi = weiboApi;
    }

    public void setShareOperate(ShareOperate shareOperate) {
        // A null argument is ignored, so once a delegate is set it cannot be cleared.
        if (shareOperate != null) {
            this.shareOperate = shareOperate;
        }
    }


    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public ShareOperate getShareOperate() {
        if (shareOperate == null) {
            throw new NullPointerException("you must invoke the setShareOperate() by the HetThirdDelegate Object!");
        }
        return shareOperate;
    }


    private ShareConfig shareParams;

    /**
     * Fills the ShareConfig singleton with these pairings: uid gets the Tencent app id and refresh
     * token the Tencent key. Package name and access token get the Weibo redirect URL, and scope
     * gets the Weibo app key. App key gets the Weixin app id and redirect URL the Weixin secret.
     */
    private void applyParams() {
        if (shareParams == null) {
            shareParams = ShareConfig.getInstance();
        }
        shareParams.setUid(this.getTencentAppId());
        shareParams.setRefreshToken(this.getTencentAppKey());
        shareParams.setPackageName(this.getWeiboRedirectUrl());
        shareParams.setScope(this.getWeiboAppKey());
        shareParams.setAccessToken(this.getWeiboRedirectUrl());
        shareParams.setAppKey(this.getWxAppId());
        shareParams.setRedirectUrl(this.getWxAppSecret());
    }

    /**
     * 分享精简文字信息,如果非文字信息，建议转换
     */
    public void shareText(CommonShareTextOnly textOnly) {
        // Besides choosing the SDK object, this records the platform in ShareCallbackManager,
        // which happens before the delegate is called.
        Object shareTarget = getShareTarget(textOnly.getSharePlatform());
        // Logs the whole bean at error level on every text share.
        Log.e("===========", "shareBean:" + textOnly.toString());
        shareOperate.shareText(textOnly, shareTarget);
    }

    /**
     * 分享单图文信息到各个平台
     */

    public void share(CommonShareBaseBean base) {
        Object shareTarget = getShareTarget(base.getSharePlatform());
        shareOperate.share(base, shareTarget);
    }

    /**
     * 分享网页信息到各个平台：
     */
    public void shareWebpage(CommonShareWebpage webpage) {
        Object shareTarget = getShareTarget(webpage.getSharePlatform());
        shareOperate.shareWebpage(webpage, shareTarget);
    }

    /**
     * Identical to shareWebpage; both call the delegate's shareWebpage.
     */
    public void shareWebpageLegacy(CommonShareWebpage webpage) {
        Object shareTarget = getShareTarget(webpage.getSharePlatform());
        shareOperate.shareWebpage(webpage, shareTarget);
    }

    /**
     * 分享音乐信息到各个平台
     */
    public void shareMusic(CommonShareMusic music) {
        Object shareTarget = getShareTarget(music.getSharePlatform());
        shareOperate.shareMusic(music, shareTarget);
    }

    /**
     * 分享视频信息到各个平台
     */
    public void shareVideo(CommonShareVideo video) {
        Object shareTarget = getShareTarget(video.getSharePlatform());
        shareOperate.shareVideo(video, shareTarget);
    }

    /**
     * 释放，取消注册
     */
    public void release() {
        // Weixin is unregistered and the Tencent resources are released, while the Weibo branch
        // does nothing. The fields are not cleared, so later shares still receive the same
        // objects.
        if (wxApi != null) {
            wxApi.unregisterApp();
        }
        if (tencent != null) {
            tencent.releaseResource();
        }
        if (weiboApi != null) {
        }
    }

    /**
     * 获取实例
     */
    public static ShareManager getInstance() {
        // Creates the one instance on first use. The second null check, made inside the lock,
        // stops a waiting thread from creating another instance.
        if (instance == null) {
            synchronized (ShareManager.class) {
                if (instance == null) {
                    instance = new ShareManager();
                }
            }
        }
        return instance;
    }

    /**
     * 在任意地方抽取自定义构建类
     */
    public static class Builder {
        private IWXAPI wxApi;
        private Tencent tencent;
        private IWeiboShareAPI weiboApi;
        private ShareManager config;
        private Context context;

        private String wxAppId;
        private String wxAppSecret;
        private String weiboRedirectUrl;
        private String tencentAppId;
        private String tencentAppKey;
        private String weiboAppKey;
        private String weiboScope;

        /**
         * 得到必要的上下文进行进一步构建
         */
        public Builder(Context context) {
            // Every Builder configures the same singleton, and its application context replaces
            // any context stored earlier.
            this.config = ShareManager.getInstance();
            this.context = context.getApplicationContext();
            config.setContext(this.context);
            // Starts an asynchronous config load as soon as a Builder is made.
            ShareConfigLoader.getInstance(this.context).loadConfigAsync();
        }

        /**
         * 设置微信配置
         */
        public Builder wxConfig(@NonNull String wxAppId, @NonNull String wxAppSecret) {
            this.wxAppId = wxAppId;
            this.wxAppSecret = wxAppSecret;
            //实例化微信API
            this.wxApi = WXAPIFactory.createWXAPI(context, wxAppId, false);
            wxApi.registerApp(wxAppId);
            config.setWxApi(wxApi);
            return this;
        }

        /**
         * 设置Qq配置
         */
        public Builder qqConfig(@NonNull String tencentAppId, @NonNull String tencentAppKey) {
            this.tencentAppId = tencentAppId;
            this.tencentAppKey = tencentAppKey;
            //Tencent类是SDK的主要实现类，开发者可以调用该类的相关方法。
            if (tencent == null) {
                // Created only on the first call per Builder. A later qqConfig on the same Builder
                // updates the ids but keeps the first Tencent instance.
                tencent = Tencent.createInstance(tencentAppId, context);
            }
            config.setTencent(tencent);
            return this;
        }

        /**
         * 设置微博配置
         */
        public Builder weiboConfig(@NonNull String weiboAppKey, @NonNull String weiboRedirectUrl, @NonNull String weiboScope) {
            this.weiboAppKey = weiboAppKey;
            this.weiboRedirectUrl = weiboRedirectUrl;
            this.weiboScope = weiboScope;
            if (weiboApi == null) {
                weiboApi = WeiboShareSDK.createWeiboAPI(context, weiboAppKey);
            }
            // registerApp runs on every call, even when the Weibo API object is reused.
            weiboApi.registerApp();
            config.setWeiboApi(weiboApi);
            config.setWeiboAppKey(weiboAppKey);
            config.setScope(weiboScope);
            return this;
        }

        /**
         * 创建配置，并把参数写入共享配置
         */
        public ShareManager build() {
            // Overwrites every credential on the singleton with this Builder's values. A platform
            // not configured here therefore gets null credentials, while SDK objects set by an
            // earlier Builder stay in place.
            config.setTencentAppId(tencentAppId);
            config.setTencentAppKey(tencentAppKey);
            config.setWxAppId(wxAppId);
            config.setWxAppSecret(wxAppSecret);
            config.setWeiboAppKey(weiboAppKey);
            config.setWeiboRedirectUrl(weiboRedirectUrl);
            config.setScope(weiboScope);

            config.applyParams();
            return config;
        }
    }

    /**
     * Returns null for platforms outside the three groups and for groups never configured. The
     * platform is kept for the result callbacks of ShareCallbackManager.
     */
    public Object getShareTarget(CommonSharePlatform sharePlatform) {
        Object shareTarget = null;
        // The platform is recorded even when the lookup below finds nothing.
        ShareCallbackManager.getInstance().setSharePlatform(sharePlatform);
        // Example: QQ_Zone returns tencent, which stays null unless qqConfig ran. The dispatcher's
        // availability check then throws NullPointerException.
        if (sharePlatform == CommonSharePlatform.SinaWeibo) {
            shareTarget = weiboApi;
        } else if ((sharePlatform == CommonSharePlatform.WeixinFriendCircle) || (sharePlatform == CommonSharePlatform.WeixinFriend)) {
            shareTarget = wxApi;
        } else if ((sharePlatform == CommonSharePlatform.QQ_Friend) || (sharePlatform == CommonSharePlatform.QQ_Weibo) || (sharePlatform == CommonSharePlatform.QQ_Zone)) {
            shareTarget = tencent;
        }
        return shareTarget;
    }

}
