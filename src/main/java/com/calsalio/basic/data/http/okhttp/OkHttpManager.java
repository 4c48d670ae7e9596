package com.calsalio.basic.data.http.okhttp;

import android.os.Environment;
import android.util.Log;

import com.calsalio.basic.AppNetDelegate;
import com.calsalio.basic.constact.AppConstant;
import com.calsalio.basic.data.http.okhttp.interceptor.HeTInterceptor;
import com.calsalio.basic.data.http.okhttp.interceptor.HeTLoggerInterceptor;
import com.calsalio.basic.data.http.okhttp.interceptor.HeTNetworkLoadingInterceptor;
import com.calsalio.basic.data.http.okhttp.listener.NetworkLoadingListener;
import com.calsalio.basic.data.http.ssl.HttpsUtils;
import com.calsalio.basic.utils.NetworkUtil;
import com.calsalio.basic.utils.SystemInfoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.ab;
import okhttp3.ad;
import okhttp3.c;
import okhttp3.d;
import okhttp3.w;
import okhttp3.z;

public class OkHttpManager {
    public static String TAG = "uuok";
    /**
     * 15 * 1000 = 15,000 ms. These fields are read only when newClient() builds a configuration,
     * so changing them later leaves an existing shared client untouched; use the setters instead.
     */
    public static long readTimeOut = 15 * 1000;
    public static long writeTimeOut = 15 * 1000;
    public static long connectTimeOut = 15 * 1000;

    private static z client;

    private static HeTNetworkLoadingInterceptor networkInterceptor = null;

    private OkHttpManager() {

    }

    /**
     * This is written by setCertificates and newOkHttp but never read by newClient(), so a client
     * rebuilt after release() has no custom certificates.
     */
    private static InputStream[] certificates;


    /**
     * This starts from an empty z.a_2, without the headers, cache and interceptors that
     * newClient() adds.
     */
    public static z.a_2 creater(HeTNetworkLoadingInterceptor he, InputStream... certificates) {
        SSLSocketFactory sslSocketFactory = HttpsUtils.getSslSocketFactory(certificates, null, null);
        return new z.a_2()
                .a(sslSocketFactory);
    }

    public static z.a_2 create(InputStream... certificates) {
        SSLSocketFactory sslSocketFactory = HttpsUtils.getSslSocketFactory(certificates, null, null);
        return newClient()
                .a(sslSocketFactory);
    }

    /**
     * Returns a fresh configuration on every call; the shared instance comes from getClient().
     */
    public static z.a_2 newClient() {
        w headersInterceptor = new w() {
            @Override
            public ad intercept(a_2 chain) throws IOException {
                // Every request gets User-Agent and cookie headers, computed at the moment it is
                // sent.
                ab updateOriginalRequest = chain.a().f()
                        .b("User-Agent", SystemInfoUtils.getUserAgent(AppNetDelegate.getAppContext(), AppConstant.APPID))
                        .b("cookie", SystemInfoUtils.getClifeStrategy())
                        .d();
                return chain.a(updateOriginalRequest);
            }
        };
        //添加网络数据监控拦截器
        HeTLoggerInterceptor logginInterceptor = new HeTLoggerInterceptor(TAG, true);
        File cacheFileDir;
        // Falls back to a "het" folder on external storage when there is no app context or cache
        // dir.
        if (AppNetDelegate.getAppContext() != null && AppNetDelegate.getAppContext().getCacheDir() != null) {
            cacheFileDir = AppNetDelegate.getAppContext().getCacheDir();
        } else {
            String SDPATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
            cacheFileDir = new File(SDPATH + "het");
        }
        //添加缓存
        c cache = new c(cacheFileDir, 1024 * 1024 * 100);
        // HttpCacheInterceptor is added through b(), the same method addNetworkInterceptor uses.
        // The other interceptors go through a(), like addInterceptor.
        return new z.a_2()
                .b(readTimeOut, TimeUnit.MILLISECONDS)
                .a(connectTimeOut, TimeUnit.MILLISECONDS)
                .c(writeTimeOut, TimeUnit.MILLISECONDS)
                .b(new HttpCacheInterceptor())
                .a(headersInterceptor)
                .a(logginInterceptor)
                .a(new HeTInterceptor())
                .a(cache);
    }

    /**
     * Built on first use. release() clears it, so the next call rebuilds from the newClient()
     * defaults.
     */
    public static z getClient() {
        if (client == null) {
            client = newClient().c();
        }
        return client;
    }


    public static void addNetworkInterceptor(w networkInterceptor) {
        // Each setter derives a new client from the current shared one and replaces it. Changes
        // made here are lost after release().
        OkHttpManager.client = getClient().A().b(networkInterceptor).c();
    }

    public static void addInterceptor(w interceptor) {
        OkHttpManager.client = getClient().A().a(interceptor).c();
    }

    public static void addNetworkLoadingListener(final NetworkLoadingListener networkLoadingListener) {
        z.a_2 builder = getClient().A();
        List<w> networkInterceptors = builder.a();
        boolean isadd = false;
        // Only the first HeTNetworkLoadingInterceptor found gets the new listener. A new one is
        // added only when builder.a() holds none, so repeated calls reuse it.
        for (w requestInterceptor : networkInterceptors) {
            if (requestInterceptor != null && requestInterceptor instanceof HeTNetworkLoadingInterceptor) {
                HeTNetworkLoadingInterceptor hetInterceptor = (HeTNetworkLoadingInterceptor) requestInterceptor;
                hetInterceptor.setLoadingListener(networkLoadingListener);
                isadd = true;
                break;
            }
        }
        if (!isadd) {
            builder.a(new HeTNetworkLoadingInterceptor(networkLoadingListener));
        }
        OkHttpManager.client = builder.c();
    }


    /**
     * Rebuilds the shared client with an SSL socket factory for the given certificates.
     *
     * @param certificates
     */
    public static void setCertificates(InputStream... certificates) {
        OkHttpManager.certificates = certificates;
        SSLSocketFactory sslSocketFactory = HttpsUtils.getSslSocketFactory(certificates, null, null);
        OkHttpManager.client = getClient().A()
                .a(sslSocketFactory).c();
    }

    /**
     * Builds a new client with an SSL socket factory for the given certificates.
     *
     * @param certificates
     */
    public static z newOkHttp(InputStream... certificates) {
        OkHttpManager.certificates = certificates;
        SSLSocketFactory sslSocketFactory = HttpsUtils.getSslSocketFactory(certificates, null, null);
        return newClient()
                .a(sslSocketFactory)
                .c();
    }

    /**
     * Rebuilds the shared client with an SSL socket factory for the given certificates and client key store.
     *
     * @param certificates
     * @param bksFile
     * @param password
     */
    public static void setCertificates(InputStream[] certificates, InputStream bksFile, String password) {
        // Unlike the single-argument overload, this does not update the certificates field.
        OkHttpManager.client = getClient().A().a(HttpsUtils.getSslSocketFactory(
                certificates, bksFile, password)).c();
    }


    public static void setConnectTimeout(long time) {
        OkHttpManager.client = getClient().A().a(time, TimeUnit.MILLISECONDS).c();
    }

    public static void setReadTimeout(long time) {
        OkHttpManager.client = getClient().A().b(time, TimeUnit.MILLISECONDS).c();
    }

    public static void setWriteTimeout(long time) {
        OkHttpManager.client = getClient().A().c(time, TimeUnit.MILLISECONDS).c();
    }

    /**
     * After this, getClient() builds a new client from newClient(), dropping every change made
     * through the setters.
     */
    public static void release() {
        OkHttpManager.client = null;
    }


    static class HttpCacheInterceptor implements w {
        @Override
        public ad intercept(a_2 chain) throws IOException {
            ab request = chain.a();
            // When the network is unavailable, the request is rebuilt with d.b before it proceeds.
            if (!NetworkUtil.isNetworkAvailable(AppNetDelegate.getAppContext())) {
                request = request.f()
                        .a(d.b)
                        .d();
                Log.d("Okhttp", "no network");
            }
            ad originalResponse = chain.a(request);

            ad response = null;
            // This check is separate from isNetworkAvailable above and runs after the response
            // arrives.
            if (NetworkUtil.isConnected(AppNetDelegate.getAppContext())) {
                // When online, the response's Cache-Control takes the string from request.g().
                String cacheControl = request.g().toString();
                response = originalResponse.i()
                        .a("Cache-Control", cacheControl)
                        .b("Pragma")
                        .a();
            } else {
                // 60 * 60 * 24 * 28 = 2,419,200 seconds, so offline responses are marked as usable
                // from cache up to 28 days stale.
                int maxStale = 60 * 60 * 24 * 28;
                response = originalResponse.i()
                        .a("Cache-Control", "public, only-if-cached, max-stale=" + maxStale)
                        .b("Pragma")
                        .a();
            }


            return response;
        }
    }


}
