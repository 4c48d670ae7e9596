package com.calsalio.basic.data.http.okhttp.interceptor;

import android.util.Log;

import com.calsalio.basic.AppNetDelegate;
import com.calsalio.basic.utils.NetworkUtil;

import java.io.IOException;

import okhttp3.ab;
import okhttp3.ad;
import okhttp3.d;
import okhttp3.w;

public class HttpCacheInterceptor implements w {

    @Override
    public ad intercept(w.a_2 chain) throws IOException {
        ab request = chain.a();
        // With no network, the request is rebuilt with d.b before it goes down the chain.
        if (!NetworkUtil.isNetworkAvailable(AppNetDelegate.getAppContext())) {
            request = request.f()
                    .a(d.b)
                    .d();
            Log.d("Okhttp", "no network");
        }
        ad originalResponse = chain.a(request);
        // isConnected is a separate check from the isNetworkAvailable call above.
        if (NetworkUtil.isConnected(AppNetDelegate.getAppContext())) {
            // online: pass the request's own cache-control on to the response
            String cacheControl = request.g().toString();

            return originalResponse.i()
                    .a("Cache-Control", cacheControl)
                    .b("Pragma")
                    .a();
        } else {
            // max-stale=2419200 seconds is 28 days (2419200 / 86400).
            return originalResponse.i()
                    .a("Cache-Control", "public, only-if-cached, max-stale=2419200")
                    .b("Pragma")
                    .a();
        }
    }
}
