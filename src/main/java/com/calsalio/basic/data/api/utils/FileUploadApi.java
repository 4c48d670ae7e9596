/*
 * Declares Retrofit endpoints for multipart upload and for downloading files as raw bodies, either
 * from a relative path or from a full URL passed with @Url, which replaces the base URL.
 */
package com.calsalio.basic.data.api.utils;

import com.calsalio.basic.model.ApiResult;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import rx.Observable;

/**
 * 文件上传
 */
public interface FileUploadApi {
    /**
     * 文件上传方法一
     *
     * @param parts 文件上传
     */
    @Multipart
    @POST(value = "{path}")
    Observable<ApiResult<String>> uploadFilesWithParts(@Path(value = "path") String path, @Part List<MultipartBody.Part> parts);


    @GET
    @Streaming
    Call<ResponseBody> download(@Url String url);

    @GET
    Observable<ResponseBody>downloadFile(@Url String url);
    @GET
    @Streaming
    Observable<ResponseBody>Rxdownload(@Url String url);

    @GET("{filename}")
    @Streaming
    Call<ResponseBody>  downFile(@Path("filename") String filename);


}
