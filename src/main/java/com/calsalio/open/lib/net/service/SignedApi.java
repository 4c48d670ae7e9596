package com.calsalio.open.lib.net.service;

import com.calsalio.basic.model.ApiResult;

import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;
import rx.Observable;

/**
 * The cloud calls of the services here: a GET or a form POST to a path with the parameters of
 * SignedParams, the answer's data read as it is (fetch, post) or as text (fetchText, postText).
 * A service whose answers have their own types extends it with those calls.
 */
public interface SignedApi {
    @GET("{path}")
    Observable<ApiResult<Object>> fetch(@Path("path") String path, @QueryMap Map<String, String> params);

    @FormUrlEncoded
    @POST("{path}")
    Observable<ApiResult<Object>> post(@Path("path") String path, @FieldMap Map<String, String> params);

    @GET("{path}")
    Observable<ApiResult<String>> fetchText(@Path("path") String path, @QueryMap Map<String, String> params);

    @FormUrlEncoded
    @POST("{path}")
    Observable<ApiResult<String>> postText(@Path("path") String path, @FieldMap Map<String, String> params);
}
