/*
 * Holds the app-wide sharing state: platform credentials, the WeChat, QQ and Weibo SDK handles,
 * the sender that performs a share and the listener that hears its result. A share call first
 * resolves the platform to its SDK handle and records that platform in a static field. It then
 * passes the bean and handle to the sender, and the later WeChat or Weibo response callback reads
 * the same static field to report the platform. Weibo login authorizes through SSO, stores the
 * token and reports through the same listener. applyConfig copies the credentials into the
 * ShareConfig singleton, where WeiboLoginAction reads them.
 */
package com.calsalio.open.lib.biz.social;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.calsalio.basic.utils.StringUtils;
import com.calsalio.open.lib.R;
import com.calsalio.share.callback.ShareOperate;
import com.calsalio.share.listener.ShareListener;
import com.calsalio.share.helper.ShareCallback;
import com.calsalio.share.manager.CommonSharePlatform;
import com.calsalio.share.model.CommonShareBaseBean;
import com.calsalio.share.model.CommonShareMusic;
import com.calsalio.share.model.CommonShareTextOnly;
import com.calsalio.share.model.CommonShareVideo;
import com.calsalio.share.model.CommonShareWebpage;
import com.calsalio.share.model.ShareConfig;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;

/**
 * 分享管理类
 */
public class ShareManager {
    private Context context;
    private String qqAppId;
    private String qqAppKey;
    private String wechatAppId;
    private String wechatAppSecret;
    private String weiboAppKey;
    private String weiboAppSecret;
    private String weiboRedirectUrl;
    /**
     * loginWeibo passes an identical literal instead of reading this field, so changing the field
     * does not affect that call.
     */
    public String weiboScope = "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write";
    private static ShareManager instance;
    public Tencent tencent;
    private IWXAPI wxApi;
    public IWeiboShareAPI weiboApi;
    public ShareOperate shareSender;
    private ShareConfig shareConfig;
    public SsoHandler ssoHandler;
    private Oauth2AccessToken accessToken;
    private AuthInfo authInfo;
    /**
     * Static, so a listener set through any reference is the one used by the static
     * onWeiboResponse and by every other callback.
     */
    private static ShareListener shareCallback;
    /**
     * Holds the last platform passed to getPlatformTarget. The response callbacks report this
     * value, so a share must be requested before its response arrives.
     */
    private static CommonSharePlatform sharePlatform;

    private ShareManager() {

    }

    public static ShareListener getShareCallback() {
        return shareCallback;
    }

    public void setShareCallback(ShareListener shareCallback) {
        this.shareCallback = shareCallback;
    }

    public void setShareListener(ShareListener shareListener) {
        setShareCallback(shareListener);
    }

    public void setSsoHandler(SsoHandler ssoHandler) {
        this.ssoHandler = ssoHandler;
    }

    public void setWeiboAppKey(String weiboAppKey) {
        this.weiboAppKey = weiboAppKey;
    }

    public void setWeiboRedirectUrl(String URL) {
        this.weiboRedirectUrl = URL;
    }

    public String getWeiboAppKey() {
        return this.weiboAppKey;
    }

    public String getWeiboRedirectUrl() {
        return this.weiboRedirectUrl;
    }

    public String getWechatAppId() {
        return wechatAppId;
    }

    public void setWechatAppId(String wechatAppId) {
        this.wechatAppId = wechatAppId;
    }

    public String getWechatAppSecret() {
        return wechatAppSecret;
    }

    public void setWechatAppSecret(String wechatAppSecret) {
        this.wechatAppSecret = wechatAppSecret;
    }

    public String getWeiboAppSecret() {
        return weiboAppSecret;
    }

    public void setWeiboAppSecret(String weiboAppSecret) {
        this.weiboAppSecret = weiboAppSecret;
    }

    public String getQqAppId() {
        return qqAppId;
    }

    public void setQqAppId(String qqAppId) {
        this.qqAppId = qqAppId;
    }

    public String getQqAppKey() {
        return qqAppKey;
    }

    public void setQqAppKey(String qqAppKey) {
        this.qqAppKey = qqAppKey;
    }

    public void setWxApi(IWXAPI wxApi) {
        this.wxApi = wxApi;
    }

    public void setTencent(Tencent tencent) {
        this.tencent = tencent;
    }

    public void setWeiboApi(IWeiboShareAPI api) {
        this.weiboApi = api;
    }

    /**
     * A null sender is ignored and the current one stays. Every share method calls the sender
     * directly, so one must be set before any share.
     */
    public void setShareSender(ShareOperate sender) {
        if (sender != null) {
            this.shareSender = sender;
        }
    }

    public void setShareDispatcher(ShareOperate dispatcher) {
        setShareSender(dispatcher);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * The values land in ShareConfig slots whose names differ from their contents. QQ app id goes
     * to uid, QQ app key to refresh token, Weibo app secret to package name, Weibo app key to
     * scope and Weibo redirect URL to access token. WeChat app id goes to app key and WeChat
     * secret to redirect URL. WeiboLoginAction reads the key back from getScope and the URL from
     * getAccessToken, so both sides must change together.
     */
    public void applyConfig() {
        if (shareConfig == null) {
            shareConfig = ShareConfig.getInstance();
        }
        shareConfig.setUid(getQqAppId());
        shareConfig.setRefreshToken(getQqAppKey());
        shareConfig.setPackageName(getWeiboAppSecret());
        shareConfig.setScope(getWeiboAppKey());
        shareConfig.setAccessToken(getWeiboRedirectUrl());
        shareConfig.setAppKey(getWechatAppId());
        shareConfig.setRedirectUrl(getWechatAppSecret());
    }

    public void shareTextOnly(CommonShareTextOnly shareBean) {
        // Resolving the target also records the platform for the response callbacks.
        Object target = getPlatformTarget(shareBean.getSharePlatform());
        Log.e("===========", "shareBean:" + shareBean.toString());
        shareSender.share(shareBean, target);
    }

    public void shareBaseBean(CommonShareBaseBean shareBean) {
        Object target = getPlatformTarget(shareBean.getSharePlatform());
        shareSender.share(shareBean, target);
    }

    public void shareWebpage(CommonShareWebpage webpageBean) {
        Object target = getPlatformTarget(webpageBean.getSharePlatform());
        shareSender.share(webpageBean, target);
    }

    /**
     * Performs the same steps as shareWebpage.
     */
    public void shareWebpageAlt(CommonShareWebpage webpageBean) {
        Object target = getPlatformTarget(webpageBean.getSharePlatform());
        shareSender.share(webpageBean, target);
    }

    public void shareMusic(CommonShareMusic musicBean) {
        Object target = getPlatformTarget(musicBean.getSharePlatform());
        shareSender.share(musicBean, target);
    }

    public void shareVideo(CommonShareVideo videoBean) {
        Object target = getPlatformTarget(videoBean.getSharePlatform());
        shareSender.share(videoBean, target);
    }

    /**
     * 释放资源
     */
    public void release() {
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
     * Created lazily, once, under the class lock; later calls return the same object.
     */
    public static ShareManager getInstance() {
        if (instance == null) {
            synchronized (ShareManager.class) {
                if (instance == null) {
                    instance = new ShareManager();
                }
            }
        }
        return instance;
    }

    public void onWeixinResponse(final BaseResp response) {
        ShareListener shareCallback = getShareCallback();
        // Nothing is reported when no listener is set. Codes map as follows: 0 to the success
        // text, -2 to cancel, -4 to the refused text and any other value to the generic failure
        // text.
        if (shareCallback != null) {
            int code = response.errCode;
            Log.e("*********", "微信回调：" + code);
            if (code == 0) {
                shareCallback.onShareSuccess(sharePlatform, context.getString(R.string.share_result_success));
            } else if (code == -2) {
                shareCallback.onShareCancel(sharePlatform, context.getString(R.string.share_result_cancel));
            } else if (code == -4) {
                shareCallback.onShareFailure(sharePlatform, context.getString(R.string.share_result_refused));
            } else {
                shareCallback.onShareFailure(sharePlatform, context.getString(R.string.share_result_failure));
            }
        }
    }

    /**
     * Static, so it reads only the static listener and platform and loads text through StringUtils
     * instead of the stored context.
     */
    public static void onWeiboResponse(BaseResponse baseResp) {
        Log.e("share", "新浪回调");
        ShareListener shareCallback = getShareCallback();
        if (shareCallback != null) {
            int resultCode = baseResp.errCode;
            // 0 reports success and 1 reports cancel; every other code is a failure.
            if (resultCode == 0) {
                shareCallback.onShareSuccess(sharePlatform, StringUtils.getString(R.string.share_result_success));
            } else if (resultCode == 1) {
                shareCallback.onShareCancel(sharePlatform, StringUtils.getString(R.string.share_result_cancel));
            } else {
                shareCallback.onShareFailure(sharePlatform, StringUtils.getString(R.string.share_result_failure));
            }
        }

    }

    /**
     * Builds the Weibo auth info from the stored app key and redirect URL, then binds an SSO
     * handler to the given Activity and keeps it in ssoHandler. If the token saved by
     * ShareCallback is still valid, auth success is reported at once without prompting. Otherwise
     * the SDK authorizes, and the listener hears success, failure or cancel. The static listener
     * must be set first, since every branch calls it directly.
     */
    public void loginWeibo(Activity context) {
        // The stored application context, not the Activity argument, goes into AuthInfo; the
        // Activity is used only for the SSO handler.
        authInfo = new AuthInfo(this.context,
                getWeiboAppKey(),
                getWeiboRedirectUrl(),
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        ssoHandler = new SsoHandler(context, authInfo);
        setSsoHandler(ssoHandler);
        if (!ShareCallback.readAccessToken(this.context).isSessionValid()) {
            ssoHandler.authorize(new WeiboAuthListener() {
                @Override
                public void onComplete(Bundle values) {
                    Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
                    ShareManager.this.accessToken = accessToken;
                    // Only a valid token is saved for the next call's session check. An invalid
                    // one reports failure, with the response's "code" value appended to the cancel
                    // text.
                    if (accessToken.isSessionValid()) {
                        ShareCallback.writeAccessToken(getContext(), ShareManager.this.accessToken);
                        shareCallback.onAuthSuccess(CommonSharePlatform.SinaWeibo);
                    } else {
                        String code = values.getString("code");
                        shareCallback.onShareFailure(sharePlatform, getContext().getString(R.string.share_result_sina_canel) + code);
                    }
                }

                @Override
                public void onWeiboException(WeiboException e) {
                    shareCallback.onShareFailure(sharePlatform, e.getMessage());
                }

                @Override
                public void onCancel() {
                    shareCallback.onShareCancel(sharePlatform, getContext().getString(R.string.share_result_sina_canel));
                }
            });
        } else {
            shareCallback.onAuthSuccess(CommonSharePlatform.SinaWeibo);
        }
    }

    /**
     * Returns the Weibo handle for SinaWeibo, the WeChat handle for both WeChat targets and the
     * Tencent handle for the three QQ targets. Any other platform, including null, returns null.
     * Every call overwrites the static platform before returning.
     */
    public Object getPlatformTarget(CommonSharePlatform sharePlatform) {
        Object target = null;
        this.sharePlatform = sharePlatform;
        if (sharePlatform == CommonSharePlatform.SinaWeibo) {
            return weiboApi;
        } else if (sharePlatform == CommonSharePlatform.WeixinFriendCircle ||
                sharePlatform == CommonSharePlatform.WeixinFriend) {
            return wxApi;
        } else if (sharePlatform == CommonSharePlatform.QQ_Friend ||
                sharePlatform == CommonSharePlatform.QQ_Weibo ||
                sharePlatform == CommonSharePlatform.QQ_Zone) {
            return tencent;
        }
        return target;
    }
}
