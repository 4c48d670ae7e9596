/*
 * Retrofit service for generic calls to caller-chosen paths: multipart uploads, GET with query
 * parameters, and form POSTs. Three methods return an Observable of ApiResult. postMultipart
 * instead returns a raw Call, which the caller must execute or enqueue and then read the body
 * itself.
 */
package com.calsalio.open.lib.api;

import com.calsalio.basic.model.ApiResult;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import rx.Observable;

public interface UploadApi {

    /**
     * encoded = true lets the path keep its slashes, so it may span several segments, unlike the
     * other methods here.
     */
    @Multipart
    @POST("{path}")
    Observable<ApiResult<Object>> uploadParts(@Path(value = "path", encoded = true) String path, @Part List<MultipartBody.Part> params);


    @GET("{path}")
    public Observable<ApiResult<Object>> fetch(@Path("path") String path,
                                               @QueryMap Map<String, String> params);

    @FormUrlEncoded
    @POST("{path}")
    public Observable<ApiResult<Object>> postForm(@Path("path") String path,
                                                  @FieldMap Map<String, String> params);

    @Multipart
    @POST("{path}")
    public Call<ResponseBody> postMultipart(@Path("path") String path,
                                                  @Part List<MultipartBody.Part> parts);
}
