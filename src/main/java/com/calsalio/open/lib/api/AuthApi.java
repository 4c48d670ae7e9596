/*
 * Retrofit service for the authorization handshake. Each method sends a form-encoded POST to a
 * path the caller chooses. It returns an RxJava Observable that emits the response parsed into
 * ApiResult around the matching model. As with any Retrofit Observable, no request is sent until
 * it is subscribed.
 */
package com.calsalio.open.lib.api;

import com.calsalio.basic.model.ApiResult;
import com.calsalio.open.lib.model.AuthRandomCodeModel;
import com.calsalio.open.lib.model.AuthorizationCodeModel;
import com.calsalio.open.lib.model.ThridAuthModel;

import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

import rx.Observable;

/**
 * 网络认证Api
 */
public interface AuthApi {


    /**
     * The path fills the {path} placeholder and is not marked encoded, so Retrofit percent-encodes
     * any slash in it; the params map becomes the form body.
     */
    @FormUrlEncoded
    @POST("{path}")
    Observable<ApiResult<AuthorizationCodeModel>> fetchAuthorizationCode(@Path("path") String path,
                                                                         @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("{path}")
    Observable<ApiResult<AuthRandomCodeModel>> fetchRandomCode(@Path("path") String path,
                                                               @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("{path}")
    Observable<ApiResult<ThridAuthModel>> fetchThirdAuth(@Path("path") String path,
                                                         @FieldMap Map<String, String> params);
}
