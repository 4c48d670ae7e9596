/*
 * Declares the Retrofit endpoints HttpApi calls. Each request shape comes in both a Call form, run
 * blocking, and an Observable form, and every method returns the raw ResponseBody, so decoding is
 * left to the caller.
 */
package com.calsalio.basic.http;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

import rx.Observable;

public interface HttpService {

    @GET
    Observable<ResponseBody> doGetUrl(@Url String url);

    @GET
    Call<ResponseBody> doGetUrlSync(@Url String url);

    @FormUrlEncoded
    @POST
    Observable<ResponseBody> doPostUrl(@Url String url, @FieldMap Map<String, String> params);

    @Headers({"Content-Type: application/json"})
    @POST("{path}")
    Observable<ResponseBody> doPostJson(@Path(value = "path", encoded = true) String path, @Body RequestBody body);

    @Multipart
    @POST("{path}")
    Observable<ResponseBody> uploadFilesWithPartsAsync(@Path(value = "path", encoded = true) String path, @Part List<MultipartBody.Part> parts);

    @Headers({"Content-Type: application/json"})
    @POST("{path}")
    Call<ResponseBody> doPostJsonSync(@Path(value = "path", encoded = true) String path, @Body RequestBody body);

    @FormUrlEncoded
    @POST("{path}")
    Observable<ResponseBody> doPost(@Path(value = "path", encoded = true) String path, @FieldMap Map<String, String> params);

    /**
     * With encoded = true the query keys and values go into the URL unescaped, so callers must
     * escape them first.
     */
    @GET("{path}")
    Call<ResponseBody> doGetSync(@Path(value = "path", encoded = true) String path, @QueryMap(encoded = true) Map<String, String> params);

    @GET("{path}")
    Observable<ResponseBody> doGet(@Path(value = "path", encoded = true) String path, @QueryMap(encoded = true) Map<String, String> params);

    /**
     * The path is marked encoded, so it goes in as given, may contain "/" and must already be
     * escaped.
     */
    @Multipart
    @POST("{path}")
    Call<ResponseBody> uploadFilesWithParts(@Path(value = "path", encoded = true) String path, @Part List<MultipartBody.Part> parts);


    @FormUrlEncoded
    @POST
    Call<ResponseBody> doPostUrlSync(@Url String url, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("{path}")
    Call<ResponseBody> doPostSync(@Path(value = "path", encoded = true) String path, @FieldMap Map<String, String> params);
}
