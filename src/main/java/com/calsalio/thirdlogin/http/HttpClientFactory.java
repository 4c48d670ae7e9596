/*
 * Builds and holds the module's OkHttp client. newClientBuilder assembles the common setup:
 * 60-second timeouts, a 100 MB disk cache in the app cache directory, the cache policy
 * interceptor, and User-Agent, WeChat auth, Weibo auth and logging interceptors. getClient builds
 * the shared client from it on first use. Each setter then derives a new client from the current
 * one with a single change and stores it in the same static field, so changes build on one
 * another. The SSL variants put a socket factory from HttpsUtils on top of the same setup.
 */
package com.calsalio.thirdlogin.http;

import android.util.Log;

import com.calsalio.basic.AppDelegate;
import com.calsalio.basic.constact.AppConstant;
import com.calsalio.basic.data.http.okhttp.interceptor.HeTLoggerInterceptor;
import com.calsalio.basic.data.http.okhttp.interceptor.HeTNetworkLoadingInterceptor;
import com.calsalio.basic.data.http.okhttp.listener.NetworkLoadingListener;
import com.calsalio.basic.data.http.ssl.HttpsUtils;
import com.calsalio.basic.utils.NetworkUtil;
import com.calsalio.basic.utils.SystemInfoUtils;
import com.calsalio.thirdlogin.network.SinaAuthInterceptor;
import com.calsalio.thirdlogin.network.WxAuthInterceptor;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpClientFactory {

    /**
     * 60 * 1000 ms is 60 seconds; all three timeouts share this value.
     */
    private static final long CONNECT_TIMEOUT_MS = 60 * 1000; // 连接超时

    private static final long READ_TIMEOUT_MS = 60 * 1000; // 读取超时

    private static final long WRITE_TIMEOUT_MS = 60 * 1000; // 写超时

    public static final String LOG_TAG = "uuok";

    private static final String WEIXIN_HOST = "https://api.weixin.qq.com";

    /**
     * Null until first use. Setters replace it with a new OkHttpClient, so a client obtained
     * earlier keeps its old settings.
     */
    private static OkHttpClient client;


    /**
     * Matches newSslClientBuilder called with no loading interceptor.
     */
    public static OkHttpClient.Builder newDefaultSslClientBuilder(String host, InputStream... inputStream) {
        SSLSocketFactory sslSocketFactory = HttpsUtils.getSslSocketFactory(inputStream, null, null);
        OkHttpClient.Builder clientBuilder = newClientBuilder().sslSocketFactory(sslSocketFactory, HttpsUtils.getTrustManager(sslSocketFactory));
        return clientBuilder;
    }

    /**
     * Returns a client builder with the default timeouts, interceptors and cache.
     */
    public static OkHttpClient.Builder newClientBuilder() {
        //Request网络请求拦截器
        Interceptor headerInterceptor = HeaderInterceptor.getInstance();

        //Response网络响应拦截器
        HeTLoggerInterceptor loggerInterceptor = new HeTLoggerInterceptor(LOG_TAG,
                true);

        okhttp3.Cache cache = new okhttp3.Cache(AppDelegate.getAppContext().getCacheDir(), 100 * 1024 * 1024);

        // CacheInterceptor is registered twice. As an application interceptor it can force the
        // cache when offline. As a network interceptor it rewrites headers on responses from the
        // network before the disk cache stores them, and network interceptors do not run for cache
        // hits. Application interceptors run in the order added, so the logger sees the request
        // after the User-Agent and auth interceptors have run.
        return new OkHttpClient.Builder()
                .readTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .connectTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .writeTimeout(WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .addInterceptor(new CacheInterceptor())
                .addNetworkInterceptor(new CacheInterceptor())
                .addInterceptor(headerInterceptor)
                .addInterceptor(new WxAuthInterceptor())
                .addInterceptor(new SinaAuthInterceptor())
                .addInterceptor(loggerInterceptor).cache(cache);
    }

    /**
     * Any loading interceptor given is appended last, after the logger.
     */
    public static OkHttpClient.Builder newSslClientBuilder(HeTNetworkLoadingInterceptor networkLoadingInterceptor, InputStream... inputStream) {
        SSLSocketFactory sslSocketFactory = HttpsUtils.getSslSocketFactory(inputStream, null, null);
        OkHttpClient.Builder clientBuilder = newClientBuilder().sslSocketFactory(sslSocketFactory, HttpsUtils.getTrustManager(sslSocketFactory));
        if (networkLoadingInterceptor != null) {
            clientBuilder.addInterceptor(networkLoadingInterceptor);
        }
        return clientBuilder;
    }


    /**
     * Returns the OkHttpClient.
     */
    public static OkHttpClient getClient() {
        // Built on the first call; later calls return the same instance until a setter replaces
        // it.
        if (client == null) {
            client = newClientBuilder().build();
        }
        return client;
    }

    /**
     * Settings add up: setReadTimeout(5000) then setConnectTimeout(3000) leaves both in force,
     * since each setter starts from getClient().
     */
    public static void setConnectTimeout(long timeout) {
        client = getClient().newBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS).build();
    }

    public static void setReadTimeout(long timeout) {
        client = getClient().newBuilder()
                .readTimeout(timeout, TimeUnit.MILLISECONDS).build();
    }

    public static void setWriteTimeout(long timeout) {
        client = getClient().newBuilder()
                .writeTimeout(timeout, TimeUnit.MILLISECONDS).build();
    }

    /**
     * If a loading interceptor is already among the application interceptors, the first one found
     * gets the listener; otherwise a new one is appended, so repeated calls keep one. The found
     * object is shared with the previous client, so that client sees the new listener too.
     */
    public static void setLoadingListener(NetworkLoadingListener listener) {
        boolean isContainsLoadingListener = false;
        OkHttpClient.Builder builder = getClient().newBuilder();
        for (Interceptor wInterceptor : builder.interceptors()) {
            if (wInterceptor == null) {
                continue;
            }
            if (wInterceptor instanceof HeTNetworkLoadingInterceptor) {
                isContainsLoadingListener = true;
                HeTNetworkLoadingInterceptor networkLoadingInterceptor = (HeTNetworkLoadingInterceptor) wInterceptor;
                if (networkLoadingInterceptor != null) {
                    networkLoadingInterceptor.setLoadingListener(listener);
                    break;
                }
            }
        }
        if (!isContainsLoadingListener) {
            builder.addInterceptor(new HeTNetworkLoadingInterceptor(listener));
        }
        client = builder.build();
    }

    /**
     * Adds a network interceptor, which runs only for requests that go to the network, not for
     * cache hits; each call adds another, even for the same object.
     */
    public static void addInterceptor(Interceptor interceptor) {
        client = getClient().newBuilder().addNetworkInterceptor(interceptor).build();
    }

    /**
     * Replaces any socket factory set before, including one from setSslCertificatesWithPassword;
     * the last call wins.
     */
    public static void setSslCertificates(InputStream... inputStream) {
        SSLSocketFactory sslSocketFactory = HttpsUtils.getSslSocketFactory(inputStream, null, null);
        //SSL
        client = getClient().newBuilder().sslSocketFactory(sslSocketFactory, HttpsUtils.getTrustManager(sslSocketFactory)).build();
    }

    public static void setSslCertificatesWithPassword(InputStream[] inputStream, InputStream bks, String password) {
        SSLSocketFactory sslSocketFactory = HttpsUtils.getSslSocketFactory(inputStream, bks, password);
        //SSL
        client = getClient().newBuilder().sslSocketFactory(sslSocketFactory, HttpsUtils.getTrustManager(sslSocketFactory)).build();
    }

    /**
     * The User-Agent is computed for each request. addHeader appends, so a request that already
     * carries one ends up with two.
     */
    static Response proceedWithUserAgent(Interceptor.Chain chain) throws IOException {
        String userAgent = SystemInfoUtils.getUserAgent(AppDelegate.getAppContext(), AppConstant.APPID);
        Request originalRequest = chain.request();
        Request updatedRequest = originalRequest.newBuilder()
                .addHeader("User-Agent", userAgent).build();
        // userAgent
        return chain.proceed(updatedRequest);
    }


    /**
     * 缓存策略：无网络时只使用缓存
     */
    static class CacheInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // Offline, FORCE_CACHE makes OkHttp answer from cache only, with a 504 response when
            // nothing cached fits.
            if (!NetworkUtil.isNetworkAvailable(AppDelegate.getAppContext())) {
                request = request.newBuilder()
                        .cacheControl(CacheControl.FORCE_CACHE)
                        .build();
                Log.d("Okhttp", "no network");
            }
            Response originalResponse = chain.proceed(request);
            // The network is checked again after the response, so the header depends on the state
            // at that point.
            if (NetworkUtil.isNetworkAvailable(AppDelegate.getAppContext())) {
                String cacheControl = request.cacheControl().toString();
                return originalResponse.newBuilder()
                        .header("Cache-Control", cacheControl)
                        .removeHeader("Pragma")
                        .build();
            } else {
                return originalResponse.newBuilder()
                        .header("Cache-Control", "public, only-if-cached, max-stale=" + 60 * 60 * 24 * 28)
                        .removeHeader("Pragma")
                        .build();
            }
        }
    }

}
