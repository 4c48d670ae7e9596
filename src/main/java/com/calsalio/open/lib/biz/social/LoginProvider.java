/*
 * Factory contract for login actions. Each method takes the calling context and the listener that
 * is passed on to the login helper.
 */
package com.calsalio.open.lib.biz.social;

import android.content.Context;

import com.calsalio.thirdlogin.callback.ThirdLoginListener;

/**
 * 登陆入口类
 */
public interface LoginProvider {
    LoginAction createThirdLogin(Context context, ThirdLoginListener loginInfo);
    LoginAction createActivityLogin(Context context, ThirdLoginListener loginInfo);
    LoginAction createWeiboLogin(Context context, ThirdLoginListener loginInfo);
}
