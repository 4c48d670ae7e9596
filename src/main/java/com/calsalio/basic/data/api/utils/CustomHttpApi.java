/*
 * Sends one-off GET and POST requests to any base URL and returns the raw ResponseBody, either as
 * an Observable or synchronously. Each call builds its own OkHttpClient with a logging interceptor
 * and 60000 ms (60 s) connect, read and write timeouts. It wraps that client in a Retrofit
 * instance with Gson and RxJava adapters, then calls the matching ApiService method. None of the
 * shared client's cache, headers or other interceptors apply.
 */
package com.calsalio.basic.data.api.utils;

import com.calsalio.basic.base.helper.RxSchedulers;
import com.calsalio.basic.data.http.okhttp.interceptor.HeTLoggerInterceptor;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;

public class CustomHttpApi {

    /**
     * Retrofit's builder throws if baseUrl is not a valid HTTP URL or, when it has path segments,
     * does not end in '/'. The raw map becomes the form fields, so its keys and values must be
     * strings.
     */
    public static Observable<ResponseBody> doPost(String baseUrl, String path, Map map) {
        Retrofit retrofit = new Retrofit.Builder().baseUrl(baseUrl).client(new OkHttpClient.Builder().
                addInterceptor(new HeTLoggerInterceptor("uuok", true)).connectTimeout(60000L, TimeUnit.MILLISECONDS).
                readTimeout(60000L, TimeUnit.MILLISECONDS).
                writeTimeout(60000L, TimeUnit.MILLISECONDS).
                build()).addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create()).build();

        ApiService apiService = retrofit.create(ApiService.class);
        // The RxSchedulers.io_main() transformer is applied before the Observable is returned; the
        // caller must close the emitted body.
        return apiService.doPost(path, map).compose(RxSchedulers.<ResponseBody>io_main());
    }
    public static Observable<ResponseBody> doGet(String baseUrl, String path, Map map) {
        Retrofit retrofit = new Retrofit.Builder().baseUrl(baseUrl).client(new OkHttpClient.Builder().
                addInterceptor(new HeTLoggerInterceptor("uuok", true)).connectTimeout(60000L, TimeUnit.MILLISECONDS).
                readTimeout(60000L, TimeUnit.MILLISECONDS).
                writeTimeout(60000L, TimeUnit.MILLISECONDS).
                build()).addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create()).build();

        ApiService apiService = retrofit.create(ApiService.class);
        return apiService.doGet(path, map).compose(RxSchedulers.<ResponseBody>io_main());
    }

    /**
     * Blocks the calling thread until the response arrives, so it cannot run on Android's main
     * thread, where network I/O is refused.
     */
    public static ResponseBody doSyncGet(String baseUrl, String path, Map map) throws IOException {
        Retrofit retrofit = new Retrofit.Builder().baseUrl(baseUrl).client(new OkHttpClient.Builder().
                addInterceptor(new HeTLoggerInterceptor("uuok", true)).connectTimeout(60000L, TimeUnit.MILLISECONDS).
                readTimeout(60000L, TimeUnit.MILLISECONDS).
                writeTimeout(60000L, TimeUnit.MILLISECONDS).
                build()).addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create()).build();

        ApiService apiService = retrofit.create(ApiService.class);
        // execute() throws IOException on connection failure or timeout. An HTTP error status
        // still completes the call, and body() then returns null, so callers must check for null.
        return (ResponseBody) apiService.doSyncGet(path, map).execute().body();
    }
    public static ResponseBody doSyncPost(String baseUrl, String path, Map map) throws IOException {
        Retrofit retrofit = new Retrofit.Builder().baseUrl(baseUrl).client(new OkHttpClient.Builder().
                addInterceptor(new HeTLoggerInterceptor("uuok", true)).connectTimeout(60000L, TimeUnit.MILLISECONDS).
                readTimeout(60000L, TimeUnit.MILLISECONDS).
                writeTimeout(60000L, TimeUnit.MILLISECONDS).
                build()).addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create()).build();

        ApiService apiService = retrofit.create(ApiService.class);
        return (ResponseBody) apiService.doSyncPost(path, map).execute().body();
    }
}
