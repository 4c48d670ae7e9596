/*
 * Creates Retrofit service proxies, each call tagging requests with a new OkHttpTag that carries
 * the caller's tag, a message to show and, when given, an Activity. createDefaultService uses
 * RetrofitManager's shared Retrofit as is. The WeChat and Weibo variants derive a client from
 * OkHttpManager's client with both auth interceptors added, and use ApiConstant's host, read at
 * call time, as the base URL. attachOkHttpTag passes a tag to a loading interceptor already on a
 * Retrofit's client.
 */
package com.calsalio.thirdlogin.http;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.calsalio.basic.data.http.okhttp.OkHttpManager;
import com.calsalio.basic.data.http.okhttp.interceptor.HeTNetworkLoadingInterceptor;
import com.calsalio.basic.data.http.okhttp.util.OkHttpTag;
import com.calsalio.basic.data.http.retrofit2.RetrofitManager;
import com.calsalio.thirdlogin.config.ApiConstant;
import com.calsalio.thirdlogin.network.SinaAuthInterceptor;
import com.calsalio.thirdlogin.network.WxAuthInterceptor;

import java.util.List;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public class RetrofitFactory {
    private static RetrofitFactory instance;

    /**
     * RetrofitFactory holds no instance state, so the single instance only groups the factory
     * methods.
     */
    public static RetrofitFactory getInstance() {
        if (instance == null) {
            synchronized (RetrofitFactory.class) {
                if (instance == null) {
                    instance = new RetrofitFactory();
                }
            }
        }
        return instance;
    }

    /**
     * Always returns its argument. It sets the tag on the first HeTNetworkLoadingInterceptor among
     * the client's application interceptors. It does nothing if the call factory is not an
     * OkHttpClient or no such interceptor exists. The interceptor is shared, so the tag applies to
     * every call through that client.
     */
    public static Retrofit attachOkHttpTag(Retrofit retrofit, OkHttpTag okHttpTag) {
        Call.Factory factory = retrofit.callFactory();
        if (factory instanceof OkHttpClient) {
            List<Interceptor> interceptors = ((OkHttpClient) factory).interceptors();
            if (interceptors != null) {
                for (Interceptor wInterceptor : interceptors) {
                    if (wInterceptor == null) {
                        continue;
                    }
                    if (wInterceptor instanceof HeTNetworkLoadingInterceptor) {
                        HeTNetworkLoadingInterceptor loadingInterceptor = (HeTNetworkLoadingInterceptor) wInterceptor;
                        if (loadingInterceptor != null) {
                            loadingInterceptor.setOkHttpTag(okHttpTag);
                            return retrofit;
                        }
                    }
                }
                return retrofit;
            }
        }
        return retrofit;
    }


    public <T> T createWeixinService(@NonNull Class<T> service, String tag, String showMsg, Activity activity) {
        OkHttpTag okHttpTag = new OkHttpTag(tag);
        okHttpTag.setShowMsg(showMsg);
        if (activity != null && activity instanceof Activity) {
            okHttpTag.setActivity(activity);
        }

        // newBuilder leaves OkHttpManager's client unchanged; the two auth interceptors run after
        // that client's own application interceptors and only for this service.
        OkHttpClient.Builder client = OkHttpManager.getClient().newBuilder().addInterceptor(new WxAuthInterceptor());
        client.addInterceptor(new SinaAuthInterceptor());

        // The base URL is ApiConstant.WEIXIN_HOST on the shared client plus the auth interceptors.
        return RetrofitManager.createRetrofit(RetrofitManager.getRetrofitBuilder(client.build(), ApiConstant.WEIXIN_HOST).build(), okHttpTag).create(service);
    }

    public <T> T createDefaultService(@NonNull Class<T> service, String tag, String showMsg, Activity activity) {
        OkHttpTag okHttpTag = new OkHttpTag(tag);
        okHttpTag.setShowMsg(showMsg);
        if (activity != null && activity instanceof Activity) {
            okHttpTag.setActivity(activity);
        }
        return RetrofitManager.getRetrofit(okHttpTag).create(service);
    }




    /**
     * Like createWeixinService, both auth interceptors are added; only the base URL differs.
     */
    public <T> T createWeiboService(@NonNull Class<T> service, String tag, String showMsg, Activity activity) {
        OkHttpTag okHttpTag = new OkHttpTag(tag);
        okHttpTag.setShowMsg(showMsg);
        if (activity != null && activity instanceof Activity) {
            okHttpTag.setActivity(activity);
        }

        OkHttpClient.Builder client = OkHttpManager.getClient().newBuilder().addInterceptor(new WxAuthInterceptor());
        client.addInterceptor(new SinaAuthInterceptor());

        return RetrofitManager.createRetrofit(RetrofitManager.getRetrofitBuilder(client.build(), ApiConstant.WEIBO_HOST).build(), okHttpTag).create(service);
    }
}
