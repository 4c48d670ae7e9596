/*
 * Runs a Weibo login and reports its single outcome to the listener given to login. setSsoHandler
 * must come before login, which uses the handler directly. A valid token leads to fetchUserInfo,
 * which loads the profile and then asks the platform about the account. The platform's answer goes
 * to handleBindInfoResult. SDK errors and request failures go to onFailure with a code.
 */
package com.calsalio.thirdlogin;

import android.app.Activity;
import android.os.Bundle;

import com.calsalio.basic.model.ApiResult;
import com.calsalio.thirdlogin.callback.ThirdLoginListener;
import com.calsalio.thirdlogin.config.ApiConstant;
import com.calsalio.thirdlogin.model.HetThirdLoginInfo;
import com.calsalio.thirdlogin.model.SinaUserInfo;
import com.calsalio.thirdlogin.model.exception.ResultException;
import com.calsalio.thirdlogin.network.ThirdLoginApi;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import rx.functions.Action1;

/**
 * Weibo login: single sign-on through the Weibo app (the SsoHandler's answer arrives through the
 * Activity's onActivityResult), then the user's profile from the Weibo API, then the platform's
 * account query (login type "3"). showMsg is the text of the loading dialog of these calls.
 */
public class WeiboLoginHelper {

    private final Activity activity;
    private final String showMsg;
    private SsoHandler ssoHandler;
    /**
     * Kept in a field because the callbacks report after login returns; each call to login
     * replaces it.
     */
    private ThirdLoginListener loginListener;

    public WeiboLoginHelper(Activity activity, String showMsg) {
        this.activity = activity;
        this.showMsg = showMsg;
    }

    public void setSsoHandler(SsoHandler ssoHandler) {
        this.ssoHandler = ssoHandler;
    }

    public void login(ThirdLoginListener listener) {
        this.loginListener = listener;
        ssoHandler.authorize(new WeiboAuthListener() {
            @Override
            public void onComplete(Bundle values) {
                Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(values);
                // An invalid token is reported with code 0, the same code as a cancel, so only the
                // message tells them apart.
                if (token.isSessionValid()) {
                    fetchUserInfo(token);
                } else {
                    loginListener.onFailure(0, activity.getString(R.string.three_login_auth_failure));
                }
            }

            @Override
            public void onWeiboException(WeiboException e) {
                // SDK exceptions get code -1 and the SDK's own message.
                loginListener.onFailure(-1, e.getMessage());
            }

            @Override
            public void onCancel() {
                loginListener.onFailure(0, activity.getString(R.string.three_login_cancel));
            }
        });
    }

    private void fetchUserInfo(final Oauth2AccessToken token) {
        // Looks the user up with the token and uid; showMsg and activity serve the loading dialog,
        // and a failure goes to the error action below.
        ThirdLoginApi.getInstance().getSinaUserInfo(ApiConstant.WeiboApiPath.USERS_SHOW_PATH, token.getToken(),
                token.getUid(), showMsg, activity).subscribe(new Action1<SinaUserInfo>() {
            @Override
            public void call(SinaUserInfo user) {
                HetThirdLoginInfo info = new HetThirdLoginInfo();
                // The openid is the uid from the token, not a field of the profile answer.
                info.setOpenid(token.getUid());
                info.setNickname(user.getScreen_name());
                info.setHeadimgurl(user.getProfile_image_url());
                info.setCity(user.getLocation());
                info.setSex(user.getGender());
                info.setType(ApiConstant.LoginType.LOGIN_TYPE_3);
                // The account is looked up by openid and login type; both outcomes go to actions
                // created with this helper.
                ThirdLoginApi.getInstance().queryThirdAccount(ApiConstant.ThirdApiPath.QUERY_PATH, info.getOpenid(),
                        info.getType(), showMsg, activity)
                        .subscribe(BindInfoResultAction.create(WeiboLoginHelper.this, info), BindErrorAction.create(WeiboLoginHelper.this));
            }
        }, BindErrorAction.create(this));
    }

    void handleBindInfoResult(HetThirdLoginInfo info, ApiResult result) {
        ThirdLoginHelper.deliver(activity, loginListener, info, result);
    }

    void handleBindError(Throwable throwable) {
        // A ResultException keeps the server's result code, so ResultException(1003, m) becomes
        // onFailure(1003, m); any other throwable gets -1.
        loginListener.onFailure(throwable instanceof ResultException ? ((ResultException) throwable).getErrorCode() : -1,
                throwable.getMessage());
    }
}
