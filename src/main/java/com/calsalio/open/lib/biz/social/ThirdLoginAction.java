/*
 * Starts WeChat login through the shared WeixinLoginHelper. The context is cast to Activity only
 * when login runs, so a non-Activity context fails there rather than at construction.
 */
package com.calsalio.open.lib.biz.social;

import android.app.Activity;
import android.content.Context;

import com.calsalio.thirdlogin.WeixinLoginHelper;
import com.calsalio.thirdlogin.callback.ThirdLoginListener;

/**
 * 三方登陆
 */
public class ThirdLoginAction implements LoginAction {

    private Context context;
    private ThirdLoginListener loginInfo;

    public ThirdLoginAction(Context context, ThirdLoginListener loginInfo) {
        this.context = context;
        this.loginInfo = loginInfo;
    }

    @Override
    public void login() {
        WeixinLoginHelper.getInstance().login((Activity) context, loginInfo);
    }
}
