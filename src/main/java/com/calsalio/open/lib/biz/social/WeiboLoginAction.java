/*
 * Prepares Weibo SSO login at construction and forwards activity results to the same SSO handler
 * so the authorization can finish. It reads the app key and redirect URL from ShareConfig, so
 * ShareBuilder.build, which runs applyConfig, must run before this object is created. The context
 * must be an Activity, since it is cast here.
 */
package com.calsalio.open.lib.biz.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.calsalio.share.model.ShareConfig;
import com.calsalio.thirdlogin.WeiboLoginHelper;
import com.calsalio.thirdlogin.callback.ThirdLoginListener;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

/**
 * 微博登陆
 */
public class WeiboLoginAction implements LoginAction {
    private Context context;
    private ThirdLoginListener loginInfo;
    private ShareConfig shareInfo;
    private WeiboLoginHelper loginHelper;
    private AuthInfo authInfo;
    private SsoHandler ssoHandler;

    public WeiboLoginAction(Context context, ThirdLoginListener loginInfo) {
        this.context = context;
        this.loginInfo = loginInfo;
        shareInfo = ShareConfig.getInstance();
        // getScope holds the Weibo app key and getAccessToken holds the redirect URL, as written
        // by ShareManager.applyConfig.
        authInfo = new AuthInfo(context, shareInfo.getScope(), shareInfo.getAccessToken(),
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        ssoHandler = new SsoHandler((Activity) context, authInfo);
        loginHelper = new WeiboLoginHelper((Activity) context, "");
        // The helper gets the same handler that onActivityResult feeds, joining the start of the
        // flow to its result.
        loginHelper.setSsoHandler(ssoHandler);
    }

    @Override
    public void login() {
        loginHelper.login(loginInfo);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // SSO 授权回调
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }

    }
}
