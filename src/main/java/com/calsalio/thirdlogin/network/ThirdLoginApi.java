/*
 * Builds the third-party login requests: form POSTs to the app's own backend, and query GETs
 * against the Wx and Weibo services that `RetrofitFactory` creates. Backend calls gather signed
 * parameters through `HetParamsMerge`, turn them into a field map and call a `ThirdLoginService`
 * POST method with the same path. Third-party calls assemble a query map with
 * `RequestBuilder.build2()`. Each Observable is composed with `RxSchedulers.io_main()`.
 * `refreshWxTokenCall` instead returns an unexecuted `Call` that the auth interceptors run
 * synchronously; it reads the stored refresh token from `WxAuthStore`.
 */
package com.calsalio.thirdlogin.network;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.calsalio.basic.base.helper.RxSchedulers;
import com.calsalio.basic.data.api.token.HetParamsMerge;
import com.calsalio.basic.data.api.token.model.AuthModel;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.share.model.ShareConfig;
import com.calsalio.thirdlogin.config.RequestBuilder;
import com.calsalio.thirdlogin.http.RetrofitFactory;
import com.calsalio.thirdlogin.http.WxAuthStore;
import com.calsalio.thirdlogin.model.HetThirdLoginInfo;
import com.calsalio.thirdlogin.model.QueryResult;
import com.calsalio.thirdlogin.model.SinaUserInfo;
import com.calsalio.thirdlogin.model.WXAuthModel;

import java.util.Map;

import retrofit2.Call;

import rx.Observable;

public class ThirdLoginApi {

    /**
     * Lazily created by `getInstance` with a double-checked lock on the class.
     */
    private static ThirdLoginApi instance;

    public static ThirdLoginApi getInstance() {
        if (instance == null) {
            synchronized (ThirdLoginApi.class) {
                if (instance == null) {
                    instance = new ThirdLoginApi();
                }
            }
        }
        return instance;
    }

    private HetParamsMerge defaultParams(@NonNull String path) {
        return buildParams(path, true, true, true, true);
    }

    /**
     * Only sets flags on a fresh `HetParamsMerge`; `getParams()` later produces the map that is
     * sent. `defaultParams` is the same call with all four flags true.
     */
    private HetParamsMerge buildParams(@NonNull String path, boolean isHttps, boolean needSign, boolean needAccessToken, boolean needTimeStamp) {
        HetParamsMerge hetParams = new HetParamsMerge();
        hetParams.setPath(path)
                .isHttps(isHttps)
                .sign(needSign)
                .accessToken(needAccessToken)
                .timeStamp(needTimeStamp);
        return hetParams;
    }

    /**
     * 合作方授权
     */
    public Observable<ApiResult<AuthModel>> bindThirdLogin(@NonNull String path,
                                                           @NonNull HetThirdLoginInfo thirdLoginInfo,
                                                           String uid, Activity activity) {
        ThirdLoginService service = RetrofitFactory.getInstance()
                .createDefaultService(ThirdLoginService.class, path,uid, activity);
        // Sign and timestamp are on and the access-token flag is off.
        HetParamsMerge hetParams = buildParams(path, true, true, false, true);
        // The five basic fields are always added, even when empty; the profile fields below are
        // added only when non-empty.
        hetParams.add("thirdId", thirdLoginInfo.getOpenid());
        hetParams.add("type", thirdLoginInfo.getType());
        hetParams.add("sync", thirdLoginInfo.getSync());
        hetParams.add("userName", thirdLoginInfo.getNickname());
        hetParams.add("avatar", thirdLoginInfo.getHeadimgurl());

        if (!TextUtils.isEmpty(thirdLoginInfo.getSex())) {
            hetParams.add("sex", thirdLoginInfo.getSex());
        }

        if (!TextUtils.isEmpty(thirdLoginInfo.getBirthday())) {
            hetParams.add("birthday", thirdLoginInfo.getBirthday());
        }

        if (!TextUtils.isEmpty(thirdLoginInfo.getWeight())) {
            hetParams.add("weight", thirdLoginInfo.getWeight());
        }

        if (!TextUtils.isEmpty(thirdLoginInfo.getHeight())) {
            hetParams.add("height", thirdLoginInfo.getHeight());
        }

        if (!TextUtils.isEmpty(thirdLoginInfo.getCity())) {
            hetParams.add("city", thirdLoginInfo.getCity());
        }

        Map<String, String> params = hetParams.getParams();
        return service.postAuthorize(path, params)
                .compose(RxSchedulers.<ApiResult<AuthModel>>io_main());
    }

    /***
     * 绑定账号登录方式分类
     */
    public Observable<ApiResult<String>> updateLoginType(@NonNull String path,
                                                         String type,
                                                         String uid, Activity activity) {
        ThirdLoginService service = RetrofitFactory.getInstance().createDefaultService(ThirdLoginService.class, path,uid, activity);
        // Unlike the other backend calls, this one also sets the access-token flag, matching
        // `defaultParams`.
        HetParamsMerge defaultParams = buildParams(path, true, true, true, true);
        defaultParams.add("type", type);
        Map<String, String> params = defaultParams.getParams();
        return service.postRegister(path, params)
                .compose(RxSchedulers.<ApiResult<String>>io_main());
    }

    /***
     * 查询第三方账号
     */
    public Observable<ApiResult<QueryResult>> queryThirdAccount(@NonNull String path,
                                                                @NonNull String thirdId,
                                                                @NonNull String type,
                                                                String uid, Activity activity) {
        ThirdLoginService service = RetrofitFactory.getInstance().createDefaultService(ThirdLoginService.class, path,uid, activity);
        // Same flag set as `bindThirdLogin`: signed and timestamped, with no access-token flag.
        HetParamsMerge hetParams = buildParams(path, true, true, false, true);
        hetParams.add("thirdId", thirdId);
        hetParams.add("type", type);
        Map<String, String> params = hetParams.getParams();
        return service.postQuery(path, params)
                .compose(RxSchedulers.<ApiResult<QueryResult>>io_main());
    }

    /***
     * 三方登录获取用户信息
     */

    public Observable<HetThirdLoginInfo> getUserInfo(@NonNull String path,
                                                     String access_token,
                                                     String openId,
                                                     @Nullable String lang,
                                                     String uid, Activity activity) {
        // Built with `createWeixinService`, not the backend service, so it needs no
        // `HetParamsMerge` signing.
        ThirdLoginService service = RetrofitFactory.getInstance().createWeixinService(ThirdLoginService.class, "sns",uid, activity);
        RequestBuilder builder = new RequestBuilder();
        builder.setPath(path)
                .addParam("access_token", access_token)
                .addParam("openid", openId)
                .addParam("lang", TextUtils.isEmpty(lang)?"zh_CN":lang);
      // `build2()` supplies the map that Retrofit expands into query parameters for
      // `/sns/userinfo`.
      return service.fetchUserInfo(builder.build2())
              .compose(RxSchedulers.<HetThirdLoginInfo>io_main());
    }

    /***
     * 绑定账户
     */
    public Observable<ApiResult<String>> bindAccount(@NonNull String path,
                                                     String thirdId, String type, String account, String pwd,
                                                     String uid, Activity activity) {
        ThirdLoginService service = RetrofitFactory.getInstance().createDefaultService(ThirdLoginService.class, path,uid, activity);
        // Account and password travel as plain form fields beside `thirdId` and `type`, without
        // the access-token flag.
        HetParamsMerge hetParams = buildParams(path, true, true, false, true);
        hetParams.add("thirdId", thirdId);
        hetParams.add("type", type);
        hetParams.add("account", account);
        hetParams.add("password", pwd);
        Map<String, String> params = hetParams.getParams();
        return service.postUpdate(path, params)
                .compose(RxSchedulers.<ApiResult<String>>io_main());
    }

    /**
     * 验证授权凭证access_token是否有效
     */
    public Observable<String> checkAuthorization(@NonNull String path,
                                                 String access_token, String openid, String uid, Activity activity) {
        ThirdLoginService service = RetrofitFactory.getInstance().createWeixinService(ThirdLoginService.class,
                                                    "/sns/auth", uid, activity);
        RequestBuilder builder = new RequestBuilder();
        builder.setPath(path)
                .addParam("access_token", access_token)
                .addParam("openid", openid);
        // Yields the raw response text as a String; there is no model type for it.
        return service.fetchAuthStatus(builder.build2())
                .compose(RxSchedulers.<String>io_main());
    }

    /**
     * 使用授权码换取access_token
     */
    public Observable<WXAuthModel> exchangeWxCode(@NonNull String path,
                                                  String appid, String secret, String code, String grant_type,
                                                  String uid, Activity activity) {
        // All four inputs go into the query exactly as given, with `grant_type` supplied by the
        // caller.
        ThirdLoginService service = RetrofitFactory.getInstance().createWeixinService(ThirdLoginService.class,
                                                         "", uid, activity);
        RequestBuilder builder = new RequestBuilder();
        builder.setPath(path);
        builder.addParam("appid", appid);
        builder.addParam("secret", secret);
        builder.addParam("code", code);
        builder.addParam("grant_type", grant_type);
        return service.fetchWxToken(builder.build2())
                .compose(RxSchedulers.<WXAuthModel>io_main());
    }

    /**
     * 刷新access_token有效期
     */
    public Observable<WXAuthModel> refreshWxToken(@NonNull String path,
                                                  String appid, String refresh_token, String uid, Activity activity) {
        ThirdLoginService service = RetrofitFactory.getInstance().createWeixinService(ThirdLoginService.class,
                "/sns/oauth2/refresh_token", uid, activity);
        RequestBuilder builder = new RequestBuilder();
        // The `grant_type` is fixed here, so callers pass only `appid` and the refresh token.
        builder.setPath(path)
                .addParam("appid", appid)
                .addParam("refresh_token", refresh_token)
                .addParam("grant_type", "refresh_token");
        return service.fetchWxRefreshToken(builder.build2())
                .compose(RxSchedulers.<WXAuthModel>io_main());
    }

    /**
     * 同步刷新微信access_token，使用本地保存的令牌
     */
    public Call<WXAuthModel> refreshWxTokenCall(String uid, Activity activity) {
        // Returns a `Call` that is not yet executed; the interceptors call `execute()` on their
        // own thread. The app id and refresh token are read when this method runs, so
        // `WxAuthStore` must already hold an auth model.
        ThirdLoginService service = RetrofitFactory.getInstance().createWeixinService(ThirdLoginService.class,
                "", uid, activity);
        RequestBuilder builder = new RequestBuilder();
        builder.setPath("https://api.weixin.qq.com/sns/oauth2/refresh_token")
                .addParam("appid", ShareConfig.getInstance().getAppKey())
                .addParam("refresh_token", WxAuthStore.getInstance().getAuthModel().getRefresh_token())
                .addParam("grant_type", "refresh_token");
        return service.fetchWxRefreshCall(builder.build2());
    }

    /***
     * 根据sina accessToken 以及 sina uid 查询用户详细信息
     */
    public Observable<SinaUserInfo> getSinaUserInfo(@NonNull String path,
                                                   String access_token, String uid, String app_uid, Activity activity) {
        // `app_uid` goes to the factory, while `uid` is the Weibo user id sent in the query.
        ThirdLoginService service = RetrofitFactory.getInstance().createWeiboService(ThirdLoginService.class,
                "2", app_uid, activity);
        RequestBuilder builder = new RequestBuilder();
        builder.setPath(path)
                .addParam("access_token", access_token)
                .addParam("uid", uid);
        return service.fetchSinaUserInfo(builder.build2())
                .compose(RxSchedulers.<SinaUserInfo>io_main());
    }

}
