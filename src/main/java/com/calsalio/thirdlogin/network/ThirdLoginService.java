/*
 * Retrofit interface behind `ThirdLoginApi`. Four POST methods send a form-encoded field map to a
 * caller-supplied path substituted for `{path}`. The GET methods have fixed paths and take their
 * parameters as a query map.
 */
package com.calsalio.thirdlogin.network;

import com.calsalio.basic.data.api.token.model.AuthModel;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.thirdlogin.model.HetThirdLoginInfo;
import com.calsalio.thirdlogin.model.QueryResult;
import com.calsalio.thirdlogin.model.SinaUserInfo;
import com.calsalio.thirdlogin.model.WXAuthModel;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import rx.Observable;

public interface ThirdLoginService {

    /**
     * The same path string is also passed to `RetrofitFactory` when the service is created, and
     * each POST method returns the `ApiResult` wrapper.
     */
    @FormUrlEncoded
    @POST("{path}")
    Observable<ApiResult<AuthModel>> postAuthorize(@Path("path") String path,
                                                   @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("{path}")
    Observable<ApiResult<String>>   postUpdate(@Path("path") String path,
                                               @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("{path}")
    Observable<ApiResult<QueryResult>>  postQuery(@Path("path") String path,
                                                  @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("{path}")
    Observable<ApiResult<String>>   postRegister(@Path("path") String path,
                                                 @FieldMap Map<String, String> params);

    /**
     * A path with a leading slash resolves against the base URL's host, replacing any path in the
     * base URL.
     */
    @GET("/sns/userinfo")
    Observable<HetThirdLoginInfo>    fetchUserInfo(@QueryMap Map<String, String> params);

    @GET("/sns/auth")
    Observable<String> fetchAuthStatus(@QueryMap Map<String, String> params);

    /*** 使用授权码获取access_token ***/
    @GET("/sns/oauth2/access_token")
    Observable<WXAuthModel>    fetchWxToken(@QueryMap Map<String, String> params);

    /*** 使用refresh_token刷新access_token ***/
    @GET("/sns/oauth2/refresh_token")
    Observable<WXAuthModel>    fetchWxRefreshToken(@QueryMap Map<String, String> params);

    /**
     * Same endpoint as `fetchWxRefreshToken`, but returns a `Call` so the interceptors can run it
     * synchronously.
     */
    @GET("/sns/oauth2/refresh_token")
    Call<WXAuthModel>    fetchWxRefreshCall(@QueryMap Map<String, String> params);

    /**
     * The Weibo user lookup, which must be built through `createWeiboService` to reach the right
     * host.
     */
    @GET("/2/users/show.json")
    Observable<SinaUserInfo>    fetchSinaUserInfo(@QueryMap Map<String, String> params);
}
