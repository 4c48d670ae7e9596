/*
 * Runs three authorization calls through the auth service and reports each outcome to a listener.
 * getAuthorizationCode returns the code model as JSON. checkRandomCode and getThirdAuthToken
 * exchange a code and request id for tokens, store them as the current AuthModel in the token
 * manager, post a login_success event on the shared bus, and report the open id. Server errors
 * pass the server's code and message through; thrown errors report -1 with the exception's
 * message; both kinds are logged.
 */
package com.calsalio.open.lib.api.facade;

import com.calsalio.basic.base.RxManage;
import com.calsalio.basic.data.api.token.TokenManager;
import com.calsalio.basic.data.api.token.model.AuthModel;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.log.Logc;
import com.calsalio.open.lib.net.service.AuthService;
import com.calsalio.open.lib.callback.ResultListener;
import com.calsalio.open.lib.model.AuthRandomCodeModel;
import com.calsalio.open.lib.model.AuthorizationCodeModel;
import com.calsalio.open.lib.model.ThridAuthModel;

import rx.functions.Action1;

public class AuthRequests {
    /**
     * Requests an authorization code for appId and scope and hands the whole code model to the
     * listener as a JSON string; nothing is stored locally.
     */
    public static void getAuthorizationCode(final ResultListener listener, String appId, String scope) {
        AuthService.getInstance().getAuthorizationCode(appId, scope)
                .subscribe(new Action1<ApiResult<AuthorizationCodeModel>>() {
                    @Override
                    public void call(ApiResult<AuthorizationCodeModel> result) {
                        // Any non-zero code is a failure; the server's code and message are logged
                        // and passed through as they are, so the message may be null.
                        if (result.getCode() != 0) {
                            Logc.warn("getAuthorizationCode e =" + result.getMsg());
                            listener.onFailure(result.getCode(), result.getMsg());

                        } else {
                            AuthorizationCodeModel model = result.getData();
                            String json = GsonUtil.getInstance().getGson().toJsonTree(model).toString();
                            listener.onSuccess(result.getCode(), json);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        Logc.warn("getAuthorizationCode e =" + e.getMessage());
                        // Thrown errors have no server code, so -1 is reported with the exception
                        // message, which can be null.
                        listener.onFailure(-1, e.getMessage());
                    }
                });
    }

    /**
     * Exchanges a random code and its request id for tokens; on success the tokens become the
     * current session before the listener hears of it.
     */
    public static void checkRandomCode(final ResultListener listener, String randomCode, String requestId) {
        AuthService.getInstance().checkRandomCode(randomCode, requestId)
                .subscribe(new Action1<ApiResult<AuthRandomCodeModel>>() {
                    @Override
                    public void call(ApiResult<AuthRandomCodeModel> result) {
                        if (result.getCode() != 0) {
                            Logc.warn("checkRandomCode e =" + result.getMsg());
                            listener.onFailure(result.getCode(), result.getMsg());
                        } else {
                            AuthRandomCodeModel model = result.getData();
                            if (model != null) {
                                AuthModel authModel = new AuthModel();
                                authModel.setAccessToken(model.getAccessToken());
                                // The expiry comes from the model's expiresIn field here, while
                                // getThirdAuthToken reads accessTokenExpires; both land in the
                                // same AuthModel field.
                                authModel.setAccessTokenExpires(model.getExpiresIn());
                                authModel.setRefreshToken(model.getRefreshToken());
                                TokenManager.getInstance().setAuthModel(authModel);
                                // Posted after setAuthModel, so any subscriber to login_success
                                // finds the new tokens already stored; the event carries no
                                // payload.
                                RxManage.getInstance().post("login_success", null);
                            }

                            // A success with no data stores nothing and posts no event, yet still
                            // calls onSuccess, with a null open id.
                            listener.onSuccess(result.getCode(),model == null ? null : model.getOpenId());
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        Logc.warn("checkRandomCode e =" + e.getMessage());
                        listener.onFailure(-1, e.getMessage());
                    }
                });
    }

    /**
     * Same flow as checkRandomCode, but trades a third-party auth code and request id for the
     * tokens.
     */
    public static void getThirdAuthToken(final ResultListener listener, String authCode, String requestId) {
        AuthService.getInstance().getThirdAuthToken(authCode, requestId)
                .subscribe(new Action1<ApiResult<ThridAuthModel>>() {
                    @Override
                    public void call(ApiResult<ThridAuthModel> result) {
                        if (result.getCode() != 0) {
                            Logc.warn("getAuthToken e =" + result.getMsg());
                            listener.onFailure(result.getCode(), result.getMsg());
                        } else {
                            ThridAuthModel model = result.getData();
                            if (model != null) {
                                AuthModel authModel = new AuthModel();
                                authModel.setAccessToken(model.getAccessToken());
                                authModel.setAccessTokenExpires(model.getAccessTokenExpires());
                                authModel.setRefreshToken(model.getRefreshToken());
                                TokenManager.getInstance().setAuthModel(authModel);
                                RxManage.getInstance().post("login_success", null);
                            }

                            listener.onSuccess(result.getCode(),model == null ? null : model.getOpenId());
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        Logc.warn("getAuthToken e =" + e.getMessage());
                        listener.onFailure(-1, e.getMessage());
                    }
                });
    }

}
