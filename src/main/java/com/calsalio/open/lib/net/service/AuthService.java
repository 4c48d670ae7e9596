/*
 * Builds authorization requests for the AuthApi Retrofit interface and returns them as
 * Observables. Each method fills a HetParamsMerge with request parameters and sets HTTPS, signing
 * and a timestamp with accessToken set to false. It then passes the resulting parameter map and
 * the endpoint path to AuthApi, and RxSchedulers.io_main is composed onto the result. One
 * AuthService instance is shared, but each getInstance call rebuilds its api field.
 */
package com.calsalio.open.lib.net.service;

import com.calsalio.basic.base.helper.RxSchedulers;
import com.calsalio.basic.constact.AppConstant;
import com.calsalio.basic.data.api.token.HetParamsMerge;
import com.calsalio.basic.data.http.okhttp.util.OkHttpTag;
import com.calsalio.basic.data.http.retrofit2.RetrofitManager;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.utils.StringUtils;
import com.calsalio.open.lib.api.AuthApi;
import com.calsalio.basic.constact.AppGlobalHost;
import com.calsalio.open.lib.model.AuthRandomCodeModel;
import com.calsalio.open.lib.model.AuthorizationCodeModel;
import com.calsalio.open.lib.model.ThridAuthModel;

import rx.Observable;

public class AuthService {
    private static AuthService instance = null;
    private AuthApi api;

    private void initApi() {
        RetrofitManager retrofitManager = RetrofitManager.getRetrofit(new OkHttpTag(getClass().getName()));
        api = retrofitManager.create(AuthApi.class);
    }


    public static AuthService getInstance() {
        if (instance == null) {
            synchronized (AuthService.class) {
                if (instance == null) {
                    instance = new AuthService();
                }
            }
        }
        // Runs on every call, not only the first, so each getInstance replaces api with a new
        // AuthApi created by a RetrofitManager tagged with this class name.
        instance.initApi();
        return instance;
    }

    /**获取授权码*/
    public Observable<ApiResult<AuthorizationCodeModel>> getAuthorizationCode(String userName,String openId){
        String path = "/v1/oauth2/getAuthorizationCode";
        String host = AppGlobalHost.getHost();
        // Any host string that contains "dp" or "50" anywhere selects the open-platform path; for
        // example, a host with 50 in its port number also switches.
        if(host.contains("dp") || host.contains("50")){
            path = "/v1/app/open/oauth2/getAuthorizationCode";
        }
        HetParamsMerge hetParamsMerge= new HetParamsMerge();
            hetParamsMerge.add("appId", AppConstant.APPID);
            hetParamsMerge.add("account", userName);
        // openId is optional and is sent only when StringUtils.isNull rejects it, while appId and
        // account are always added.
        if(!StringUtils.isNull(openId)){
            hetParamsMerge.add("openId", openId);
        }
        // The path given to setPath is the one chosen above and also passed to
        // fetchAuthorizationCode, so both follow the same host check.
        hetParamsMerge.setPath(path).isHttps(true).sign(true).accessToken(false).timeStamp(true);
        return api.fetchAuthorizationCode(path, hetParamsMerge.getParams()).compose(RxSchedulers.<ApiResult<AuthorizationCodeModel>>io_main());
    }

    /**校验随机码*/
    public Observable<ApiResult<AuthRandomCodeModel>> checkRandomCode(String hetAuthCode,String hetRandomCode){
        String path = "/v1/oauth2/checkRandomCode";
        String host = AppGlobalHost.getHost();
        if(host.contains("dp") || host.contains("50")){
            path = "/v1/app/open/oauth2/checkRandomCode";
        }
        HetParamsMerge hetParamsMerge= new HetParamsMerge();
        if(!StringUtils.isNull(hetAuthCode)){
            hetParamsMerge.add("verificationCode", hetAuthCode);
        }
        // randomCode and appId are added unconditionally, unlike verificationCode, which is
        // skipped when StringUtils.isNull flags hetAuthCode.
        hetParamsMerge.add("randomCode", hetRandomCode);
        hetParamsMerge.add("appId", AppConstant.APPID);
        hetParamsMerge.setPath(path).isHttps(true).sign(true).accessToken(false).timeStamp(true);
        return api.fetchRandomCode(path, hetParamsMerge.getParams()).compose(RxSchedulers.<ApiResult<AuthRandomCodeModel>>io_main());
    }

    /**向服务器提交第三方的最新Token*/
    public Observable<ApiResult<ThridAuthModel>> getThirdAuthToken(String thirdAccount, String token){
        HetParamsMerge hetParamsMerge= new HetParamsMerge();
        if(!StringUtils.isNull(thirdAccount)){
            hetParamsMerge.add("teleAccount", thirdAccount);
        }
        if(!StringUtils.isNull(token)){
            hetParamsMerge.add("token", token);
        }

        // This endpoint uses a fixed path with no host check, and teleAccount and token are each
        // sent only when present.
        hetParamsMerge.setPath("/telecom/getAuthToken").isHttps(true).sign(true).accessToken(false).timeStamp(true);
        return api.fetchThirdAuth("/telecom/getAuthToken", hetParamsMerge.getParams()).compose(RxSchedulers.<ApiResult<ThridAuthModel>>io_main());
    }
}
