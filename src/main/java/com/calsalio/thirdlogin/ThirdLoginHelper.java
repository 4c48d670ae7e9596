package com.calsalio.thirdlogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.utils.SharePreferencesUtil;
import com.calsalio.share.model.ShareConfig;
import com.calsalio.thirdlogin.callback.ThirdLoginListener;
import com.calsalio.thirdlogin.config.ApiConstant;
import com.calsalio.thirdlogin.model.HetThirdLoginInfo;
import com.calsalio.thirdlogin.model.QueryResult;
import com.calsalio.thirdlogin.network.ThirdLoginApi;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * QQ login: the QQ app signs the user in and answers through the Activity's onActivityResult, which
 * the caller forwards here with the account's openid and profile ("nickname", "figureurl_qq_2");
 * the openid is then looked up on the platform (login type "2"). The QQ app id is the one the share
 * set-up put into ShareConfig (uid).
 */
public class ThirdLoginHelper {

    private final Activity activity;
    private final Tencent tencent;
    private ThirdLoginListener loginListener;
    private boolean silentLogin;

    public ThirdLoginHelper(Activity activity) {
        this.activity = activity;
        this.tencent = Tencent.createInstance(ShareConfig.getInstance().getUid(), activity);
    }

    /**
     * With silentLogin the platform is not asked: onLoginResult gets the openid and type "2".
     */
    public void login(ThirdLoginListener listener, boolean silentLogin) {
        this.loginListener = listener;
        this.silentLogin = silentLogin;
        tencent.login(activity, "all", new IUiListener() {
            @Override
            public void onComplete(Object response) {
                onQQLogin((JSONObject) response);
            }

            @Override
            public void onError(UiError error) {
                loginListener.onFailure(error.errorCode, error.errorMessage);
            }

            @Override
            public void onCancel() {
                loginListener.onFailure(0, activity.getString(R.string.three_login_cancel));
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Tencent.onActivityResultData(requestCode, resultCode, data, null);
    }

    private void onQQLogin(JSONObject response) {
        String openid = response == null ? null : response.optString("openid");
        if (TextUtils.isEmpty(openid)) {
            loginListener.onFailure(0, activity.getString(R.string.three_login_failure));
        } else if (silentLogin) {
            loginListener.onLoginResult(openid, ApiConstant.LoginType.LOGIN_TYPE_2);
        } else {
            HetThirdLoginInfo info = new HetThirdLoginInfo();
            info.setOpenid(openid);
            info.setNickname(response.optString("nickname"));
            info.setHeadimgurl(response.optString("figureurl_qq_2"));
            info.setType(ApiConstant.LoginType.LOGIN_TYPE_2);
            ThirdLoginApi.getInstance().queryThirdAccount(ApiConstant.ThirdApiPath.QUERY_PATH, openid, info.getType(),
                    activity.getString(R.string.common_third_logining), activity)
                    .subscribe(InfoResultAction.create(this, info), ErrorAction.create(this));
        }
    }

    void handleInfoResult(HetThirdLoginInfo info, ApiResult result) {
        deliver(activity, loginListener, info, result);
    }

    void handleError(Throwable throwable) {
        loginListener.onFailure(-1, throwable.getMessage());
    }

    /**
     * The platform's answer to the account query: code 0 with first == 0 is a login, with any other
     * first a bind (the login type is kept in the preferences first); a non-zero code a failure.
     */
    static void deliver(Context context, ThirdLoginListener listener, HetThirdLoginInfo info, ApiResult result) {
        if (result.getCode() != 0) {
            listener.onFailure(result.getCode(), result.getMsg());
        } else if (result.getData() != null) {
            SharePreferencesUtil.putString(context, ApiConstant.LoginType.LOGIN_TYPE_KEY, info.getType());
            if (((QueryResult) result.getData()).getFirst() == 0) {
                listener.onLoginSuccess(info);
            } else {
                listener.onBindSuccess(info);
            }
        }
    }
}
