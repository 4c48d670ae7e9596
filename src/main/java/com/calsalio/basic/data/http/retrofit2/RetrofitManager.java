package com.calsalio.basic.data.http.retrofit2;

import com.calsalio.basic.constact.AppGlobalHost;
import com.calsalio.basic.data.http.okhttp.OkHttpManager;
import com.calsalio.basic.data.http.okhttp.interceptor.HeTNetworkLoadingInterceptor;
import com.calsalio.basic.data.http.okhttp.util.OkHttpTag;
import com.calsalio.basic.utils.GsonUtil;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Retrofit services of the cloud on the shared OkHttp client (OkHttpManager). getRetrofit builds on
 * the current host (AppGlobalHost), so a new host takes effect with the next service made.
 */
public class RetrofitManager {

    private static Retrofit.Builder builder;
    private final Retrofit retrofit;

    private RetrofitManager(Retrofit retrofit) {
        this.retrofit = retrofit;
    }

    /**
     * Scalars first, so that a String result is the raw body; everything else goes through Gson.
     */
    public static Retrofit.Builder getRetrofitBuilder(OkHttpClient client, String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(GsonUtil.getInstance().getGson()))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create());
    }

    /**
     * The builder of the last service made, for callers that rebuild on another base URL.
     */
    public static Retrofit.Builder getBuilder() {
        return builder;
    }

    /**
     * Registers the tag with the client's loading interceptor (if one is installed) and returns the
     * same Retrofit.
     */
    public static Retrofit createRetrofit(Retrofit retrofit, OkHttpTag okHttpTag) {
        if (retrofit.callFactory() instanceof OkHttpClient) {
            for (Interceptor interceptor : ((OkHttpClient) retrofit.callFactory()).interceptors()) {
                if (interceptor instanceof HeTNetworkLoadingInterceptor) {
                    ((HeTNetworkLoadingInterceptor) interceptor).setOkHttpTag(okHttpTag);
                    break;
                }
            }
        }
        return retrofit;
    }

    public static RetrofitManager getRetrofit(OkHttpTag okHttpTag) {
        builder = getRetrofitBuilder(OkHttpManager.getClient(), AppGlobalHost.getHost());
        return new RetrofitManager(createRetrofit(builder.build(), okHttpTag));
    }

    public <T> T create(Class<T> service) {
        return retrofit.create(service);
    }
}
