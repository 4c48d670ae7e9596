/*
 * Creates and caches one login action per kind and routes activity results to the actions that
 * need them. Building a provider rewrites the shared third-party API paths in ApiConstant, so the
 * provider built last decides them. Each create method builds its action on the first call only;
 * later calls return that same object and ignore the new context and listener.
 */
package com.calsalio.open.lib.biz.social;

import android.content.Context;
import android.content.Intent;

import com.calsalio.basic.AppNetDelegate;
import com.calsalio.basic.constact.AppGlobalHost;
import com.calsalio.thirdlogin.callback.ThirdLoginListener;
import com.calsalio.thirdlogin.config.ApiConstant;

/**
 * 封装了ThirdLoginHelper和WeiboLoginHelper
 */
public class DefaultLoginProvider implements LoginProvider {

    private ActivityLoginAction activityLogin;
    private ThirdLoginAction thirdLogin;
    private WeiboLoginAction weiboLogin;

    /**
     * Delegates to obtainActivityLogin. Both methods check the same cached field, so the first
     * context and listener stay in use.
     */
    @Override
    public LoginAction createActivityLogin(Context context, ThirdLoginListener loginInfo) {
        if (activityLogin == null) {
            activityLogin = obtainActivityLogin(context, loginInfo);
        }
        return activityLogin;
    }

    public DefaultLoginProvider() {
        String host = AppGlobalHost.getHost();
        // Open-platform paths are used only when the host contains "dp" or "50" and
        // IS_OPEN_PLATFORM is true. For example, a host containing "dp" with the flag false gets
        // the plain /v1/user/third paths. getHost must not return null, since contains is called
        // on it.
        if ((host.contains("dp") || host.contains("50")) && AppNetDelegate.IS_OPEN_PLATFORM) {
            ApiConstant.ThirdApiPath.QUERY_PATH = "/v1/app/open/user/third/query";
            ApiConstant.ThirdApiPath.BIND_PATH = "/v1/app/open/user/third/bind";
            ApiConstant.ThirdApiPath.RELATE_PATH = "/v1/app/open/user/third/relate";
            ApiConstant.ThirdApiPath.UNBIND_PATH = "/v1/app/open/user/third/unbind";
        } else {
            ApiConstant.ThirdApiPath.QUERY_PATH = "/v1/user/third/query";
            ApiConstant.ThirdApiPath.BIND_PATH = "/v1/user/third/bind";
            ApiConstant.ThirdApiPath.RELATE_PATH = "/v1/user/third/relate";
            ApiConstant.ThirdApiPath.UNBIND_PATH = "/v1/user/third/unbind";
        }
    }

    public ActivityLoginAction obtainActivityLogin(Context context, ThirdLoginListener loginInfo) {
        if (activityLogin == null) {
            activityLogin = new ActivityLoginAction(context, loginInfo);
        }
        return activityLogin;
    }

    @Override
    public LoginAction createThirdLogin(Context context, ThirdLoginListener loginInfo) {
        if (thirdLogin == null) {
            thirdLogin = new ThirdLoginAction(context, loginInfo);
        }
        return thirdLogin;
    }


    @Override
    public LoginAction createWeiboLogin(Context context, ThirdLoginListener loginInfo) {
        if (weiboLogin == null) {
            weiboLogin = new WeiboLoginAction(context, loginInfo);
        }
        return weiboLogin;
    }

    /**
     * Only the activity and Weibo actions receive results, and an action that was never created is
     * skipped. ThirdLoginAction gets none.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (activityLogin != null)
            activityLogin.onActivityResult(requestCode, resultCode, data);
        if (weiboLogin != null)
            weiboLogin.onActivityResult(requestCode, resultCode, data);
    }
}
