/*
 * Declares Retrofit endpoints whose relative URL is supplied at call time through the {path}
 * placeholder instead of being fixed in annotations. Methods returning Observable are adapted by
 * an RxJava call adapter and send nothing until subscribed. Methods returning Call are run by the
 * caller with execute() or enqueue(). Form posts send the map as url-encoded fields and GETs send
 * it as query parameters. The declared type decides whether a converter parses the reply or the
 * raw ResponseBody is handed back.
 */
package com.calsalio.basic.data.api.utils;

import com.calsalio.basic.data.api.token.model.AuthModel;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.model.StrategyBean;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import rx.Observable;

public interface ApiService {

    @FormUrlEncoded
    @POST(value = "{path}")
    Observable<ApiResult<AuthModel>> refreshToken(@Path(value = "path") String path, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST(value = "{path}")
    Observable<ApiResult<AuthModel>> login1(@Path(value = "path") String path, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST(value = "{path}")
    Observable<AuthModel> post(@Path(value = "path") String path, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST(value = "{path}")
    Call<ApiResult<AuthModel>> refreshTokenSync(@Path(value = "path") String path, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST(value = "{path}")
    Call<ApiResult<AuthModel>> login(@Path(value = "path") String path, @FieldMap Map<String, String> params);

    /**
     * Unlike the other methods, the relative URL is fixed here. The AuthModel is serialized as the
     * request body by whichever converter the Retrofit instance was built with.
     */
    @POST(value="set")
    Observable<Object> set(@Body AuthModel authModel);

    /**
     * 直接访问链接，返回自己的数据格式
     */

    @FormUrlEncoded
    @POST(value = "{path}")
    Observable<ResponseBody> doPost(@Path(value = "path") String path, @FieldMap Map<String, String> params);

    @GET(value = "{path}")
    Observable<ResponseBody> doGet(@Path(value = "path") String path, @QueryMap Map<String, String> params);

    @GET(value = "{path}")
    Call<ApiResult> getUser(@Path(value = "path") String path, @QueryMap Map<String, String> params);

    @FormUrlEncoded
    @POST(value = "{path}")
    Call<ResponseBody> doSyncPost(@Path(value = "path") String path, @FieldMap Map<String, String> params);

    @GET(value = "{path}")
    Call<ResponseBody> doSyncGet(@Path(value = "path") String path, @QueryMap Map<String, String> params);

    @GET(value = "{path}")
    Observable<ApiResult> get(@Path(value = "path") String path, @QueryMap Map<String, String> params);

    @GET(value = "{path}")
    Observable<ApiResult<StrategyBean>> getStrategy(@Path(value = "path") String path, @QueryMap Map<String, String> params);


    @FormUrlEncoded
    @POST(value = "{path}")
    Observable<ApiResult<StrategyBean>> addImei(@Path(value = "path") String path, @FieldMap Map<String, String> params);

    /**
     * 文件上传方法一
     *
     * @param parts 文件上传
     */
    @Multipart
    @POST(value = "{path}")
    Observable<ApiResult<String>> uploadFilesWithParts(@Path(value = "path") String path, @Part List<MultipartBody.Part> parts);
}
