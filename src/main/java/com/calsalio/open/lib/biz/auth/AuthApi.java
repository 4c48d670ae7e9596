package com.calsalio.open.lib.biz.auth;

import com.calsalio.basic.AppDelegate;
import com.calsalio.basic.data.api.token.HetParamsMerge;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.open.lib.model.AuthLoginModel;
import com.calsalio.open.lib.net.proxy.ProxyHttpApi;
import com.google.gson.reflect.TypeToken;

import rx.Observable;

/**
 * The cloud side of the login by web page: the code the page was given is traded for a session.
 */
public class AuthApi {

    public static final String ACCESS_TOKEN_PATH = "/" + AppDelegate.getHttpVersion() + "/oauth2/getAccessToken";

    private static final AuthApi INSTANCE = new AuthApi();

    private AuthApi() {
    }

    public static AuthApi getInstance() {
        return INSTANCE;
    }

    /**
     * A signed request with the app's id and the code; a non-zero code fails with ApiException.
     */
    public Observable<AuthLoginModel> getAccessToken(String code) {
        HetParamsMerge params = new HetParamsMerge().add("code", code).setPath(ACCESS_TOKEN_PATH).timeStamp(true).sign(true);
        return ProxyHttpApi.getInstance().requestData(ACCESS_TOKEN_PATH, params.getParams(), "POST",
                new TypeToken<ApiResult<AuthLoginModel>>() {
                }.getType());
    }
}
