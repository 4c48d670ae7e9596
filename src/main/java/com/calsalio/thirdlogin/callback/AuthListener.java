package com.calsalio.thirdlogin.callback;

/**
 * 描述：授权第一步的回调接口
 */

public interface AuthListener {

    /**
     * 获取token成功
     * @param accessToken
     * @param uid openid
     */
    void onSuccess(String accessToken, String uid);

    /**
     * 获取token失败
     * @param code
     * @param msg
     */
    void onFailure(int code, String msg);
}
