/*
 * Sends form-encoded POST requests to the device's HTTP server at the configured base URL, using
 * Retrofit with the RxJava 1 adapter and Gson and logging traffic through one shared interceptor.
 * getInstance lazily creates a single shared ApiClient. postToDevice builds a fresh OkHttp client
 * and Retrofit instance on every call, posts the given map to a fixed path and returns the
 * response body as an Observable composed with RxSchedulers.io_main().
 */
package com.calsalio.bind.logic.api.bind.modules.ap.http;

import com.calsalio.basic.base.helper.RxSchedulers;
import com.calsalio.basic.data.http.okhttp.interceptor.HeTLoggerInterceptor;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;

public class ApiClient {

    private static HeTLoggerInterceptor loggerInterceptor = new HeTLoggerInterceptor("uuok", true);
    /**
     * Connect, read and write timeouts are each 60 s (60 * 1000 ms).
     */
    private static OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .addInterceptor(loggerInterceptor)
            .connectTimeout(60 * 1000, TimeUnit.MILLISECONDS)
            .readTimeout(60 * 1000, TimeUnit.MILLISECONDS)
            .writeTimeout(60 * 1000, TimeUnit.MILLISECONDS)
            .build();

    private static final String baseUrl = com.calsalio.udp.core.Utils.NetSettings.deviceHttpUrl;

    private static final Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .build();

    private static final ApiService apiService = new Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(new OkHttpClient.Builder()
                    .addInterceptor(loggerInterceptor)
                    .connectTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                    .readTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                    .writeTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                    .build())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .build()
            .create(ApiService.class);


    private static ApiClient instance = null;

    /**
     * Double-checked locking: the null check is repeated inside the class lock, so two threads
     * racing on the first call create only one instance.
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;
    }

    /**
     * 发送Map 参数到设备端
     *
     * @param createTime
     * @return
     */
    public Observable<ResponseBody> postToDevice(Map createTime) {
        // Each call builds its own client with the same interceptor and 60 s timeouts instead of
        // using the static fields. The map is passed unchecked to the Map<String, String>
        // parameter, so its entries become form fields.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(new OkHttpClient.Builder()
                        .addInterceptor(loggerInterceptor)
                        .connectTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                        .readTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                        .writeTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                        .build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(ApiService.class)
                .post("/boafrm/Xiaoluo_Receive_LEO", createTime)
                .compose(RxSchedulers.io_main());
    }
}
