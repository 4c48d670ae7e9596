/*
 * Sends requests straight to the cache when there is no network and rewrites the response's
 * Cache-Control header so it can be stored and served from cache. isNetworkAvailable decides
 * before the call whether to force the cache; isConnected decides afterwards which header the
 * response gets.
 */
package com.calsalio.basic.data.http.okhttp.interceptor;

import android.util.Log;

import com.calsalio.basic.AppNetDelegate;
import com.calsalio.basic.utils.NetworkUtil;

import java.io.IOException;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HttpCacheInterceptor implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        // With no network, the request is rebuilt with FORCE_CACHE before it goes down the chain.
        if (!NetworkUtil.isNetworkAvailable(AppNetDelegate.getAppContext())) {
            request = request.newBuilder()
                    .cacheControl(CacheControl.FORCE_CACHE)
                    .build();
            Log.d("Okhttp", "no network");
        }
        Response originalResponse = chain.proceed(request);
        if (NetworkUtil.isConnected(AppNetDelegate.getAppContext())) {
            // online: pass the request's own cache-control on to the response
            String cacheControl = request.cacheControl().toString();

            return originalResponse.newBuilder()
                    .header("Cache-Control", cacheControl)
                    .removeHeader("Pragma")
                    .build();
        } else {
            // max-stale=2419200 seconds is 28 days (2419200 / 86400), so entries up to that stale
            // are still served offline.
            return originalResponse.newBuilder()
                    .header("Cache-Control", "public, only-if-cached, max-stale=2419200")
                    .removeHeader("Pragma")
                    .build();
        }
    }
}
