/*
 * Callback for third-party login and for binding: each has a model-based success and a name-and-id
 * result, with one shared failure.
 */
package com.calsalio.thirdlogin.callback;

import com.calsalio.thirdlogin.model.HetThirdLoginInfo;

/**
 * 描述：第三方登录接口
 */

public interface ThirdLoginListener {

    void onLoginSuccess(HetThirdLoginInfo loginInfo);

    void onLoginResult(String userName, String id);

    void onBindSuccess(HetThirdLoginInfo loginInfo);

    void onBindResult(String userName, String id);

    void onFailure(int code, String msg);

}
