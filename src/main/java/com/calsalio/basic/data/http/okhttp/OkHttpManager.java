/*
 * Keeps one lazily built OkHttpClient in a static field and also offers factory methods for
 * separate clients. newClient() assembles the default builder: timeouts from the static fields, a
 * 100 MiB disk cache, and application interceptors. Those interceptors apply offline caching, add
 * User-Agent and cookie headers, log, and run HeTInterceptor, in that order. Each mutator copies
 * the current shared client with newBuilder(), changes one setting and stores the rebuilt client.
 * Changes therefore pile up until release() clears the field and the next getClient() starts over
 * from newClient().
 */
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

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpManager {
    public static String TAG = "uuok";
    /**
     * These fields are read only inside newClient(), so changing them affects only clients built
     * afterwards; the shared client picks them up only after release(). 15 * 1000 = 15000 ms, i.e.
     * 15 s.
     */
    public static long readTimeOut = 15 * 1000;
    public static long writeTimeOut = 15 * 1000;
    public static long connectTimeOut = 15 * 1000;

    private static OkHttpClient client;

    private static HeTNetworkLoadingInterceptor networkInterceptor = null;

    private OkHttpManager() {

    }

    private static InputStream[] certificates;


    /**
     * This starts from an empty OkHttpClient.Builder, without the headers, cache and interceptors that
     * newClient() adds.
     */
    public static OkHttpClient.Builder creater(HeTNetworkLoadingInterceptor he, InputStream... certificates) {
        // With a null key store and password, only the certificates argument configures the
        // factory; create() and newOkHttp() do the same on top of newClient().
        SSLSocketFactory sslSocketFactory = HttpsUtils.getSslSocketFactory(certificates, null, null);
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .sslSocketFactory(sslSocketFactory, HttpsUtils.getTrustManager(sslSocketFactory));
        if (he != null) {
            builder.addInterceptor(he);
        }
        return builder;
    }

    public static OkHttpClient.Builder create(InputStream... certificates) {
        SSLSocketFactory sslSocketFactory = HttpsUtils.getSslSocketFactory(certificates, null, null);
        return newClient()
                .sslSocketFactory(sslSocketFactory, HttpsUtils.getTrustManager(sslSocketFactory));
    }

    public static OkHttpClient.Builder newClient() {
        Interceptor headersInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // Runs for every request and reads the header values again each time. addHeader
                // appends, so a request that already carries these names sends both values.
                Request updateOriginalRequest = chain.request().newBuilder()
                        .addHeader("User-Agent", SystemInfoUtils.getUserAgent(AppNetDelegate.getAppContext(), AppConstant.APPID))
                        .addHeader("cookie", SystemInfoUtils.getClifeStrategy())
                        .build();
                return chain.proceed(updateOriginalRequest);
            }
        };
        //添加网络数据监控拦截器
        HeTLoggerInterceptor logginInterceptor = new HeTLoggerInterceptor(TAG, true);
        // The app's cache directory is used when a context is available, otherwise a het folder on
        // external storage. The cache then holds up to 1024 * 1024 * 100 = 104,857,600 bytes.
        File cacheFileDir;
        if (AppNetDelegate.getAppContext() != null && AppNetDelegate.getAppContext().getCacheDir() != null) {
            cacheFileDir = AppNetDelegate.getAppContext().getCacheDir();
        } else {
            String SDPATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
            cacheFileDir = new File(SDPATH + "het");
        }
        //添加缓存
        Cache cache = new Cache(cacheFileDir, 1024 * 1024 * 100);
        // HttpCacheInterceptor is the first application interceptor: its offline FORCE_CACHE has to
        // reach the cache, which network interceptors come after.
        return new OkHttpClient.Builder()
                .readTimeout(readTimeOut, TimeUnit.MILLISECONDS)
                .connectTimeout(connectTimeOut, TimeUnit.MILLISECONDS)
                .writeTimeout(writeTimeOut, TimeUnit.MILLISECONDS)
                .addInterceptor(new HttpCacheInterceptor())
                .addInterceptor(headersInterceptor)
                .addInterceptor(logginInterceptor)
                .addInterceptor(new HeTInterceptor())
                .cache(cache);
    }

    /**
     * Builds the default client on first use or after release(); later calls return the same
     * instance until a mutator replaces it.
     */
    public static OkHttpClient getClient() {
        if (client == null) {
            client = newClient().build();
        }
        return client;
    }


    /**
     * Network interceptors run after the cache and only for requests that reach the network, so a
     * response served from cache never passes through this one.
     */
    public static void addNetworkInterceptor(Interceptor networkInterceptor) {
        OkHttpManager.client = getClient().newBuilder().addNetworkInterceptor(networkInterceptor).build();
    }

    public static void addInterceptor(Interceptor interceptor) {
        OkHttpManager.client = getClient().newBuilder().addInterceptor(interceptor).build();
    }

    public static void addNetworkLoadingListener(final NetworkLoadingListener networkLoadingListener) {
        OkHttpClient.Builder builder = getClient().newBuilder();
        List<Interceptor> networkInterceptors = builder.interceptors();
        boolean isadd = false;
        // Only the first HeTNetworkLoadingInterceptor found gets the new listener. A new one is
        // added only when builder.interceptors() holds none, so repeated calls reuse it.
        for (Interceptor requestInterceptor : networkInterceptors) {
            if (requestInterceptor != null && requestInterceptor instanceof HeTNetworkLoadingInterceptor) {
                HeTNetworkLoadingInterceptor hetInterceptor = (HeTNetworkLoadingInterceptor) requestInterceptor;
                // The listener is set on the interceptor instance itself, which newBuilder()
                // shares with the previous client, so that client's requests report to it too.
                hetInterceptor.setLoadingListener(networkLoadingListener);
                isadd = true;
                break;
            }
        }
        if (!isadd) {
            // A new interceptor is appended last, after HeTInterceptor.
            builder.addInterceptor(new HeTNetworkLoadingInterceptor(networkLoadingListener));
        }
        OkHttpManager.client = builder.build();
    }


    /**
     * Rebuilds the shared client with an SSL socket factory for the given certificates.
     *
     * @param certificates
     */
    public static void setCertificates(InputStream... certificates) {
        // Stores the streams in the static field and applies the new factory to the current shared
        // client, keeping its other settings.
        OkHttpManager.certificates = certificates;
        SSLSocketFactory sslSocketFactory = HttpsUtils.getSslSocketFactory(certificates, null, null);
        OkHttpManager.client = getClient().newBuilder()
                .sslSocketFactory(sslSocketFactory, HttpsUtils.getTrustManager(sslSocketFactory)).build();
    }

    /**
     * Builds a new client with an SSL socket factory for the given certificates.
     *
     * @param certificates
     */
    public static OkHttpClient newOkHttp(InputStream... certificates) {
        // Leaves the shared client unchanged and returns a separate client built from newClient().
        OkHttpManager.certificates = certificates;
        SSLSocketFactory sslSocketFactory = HttpsUtils.getSslSocketFactory(certificates, null, null);
        return newClient()
                .sslSocketFactory(sslSocketFactory, HttpsUtils.getTrustManager(sslSocketFactory))
                .build();
    }

    /**
     * Rebuilds the shared client with an SSL socket factory for the given certificates and client key store.
     *
     * @param certificates
     * @param bksFile
     * @param password
     */
    public static void setCertificates(InputStream[] certificates, InputStream bksFile, String password) {
        // Passes the key store and its password on with the certificates; the static certificates
        // field is not updated.
        SSLSocketFactory sslSocketFactory = HttpsUtils.getSslSocketFactory(certificates, bksFile, password);
        OkHttpManager.client = getClient().newBuilder().sslSocketFactory(sslSocketFactory,
                HttpsUtils.getTrustManager(sslSocketFactory)).build();
    }


    /**
     * Time is in milliseconds. Because each call rebuilds from the current client, a value set
     * here survives later mutators but is lost on release().
     */
    public static void setConnectTimeout(long time) {
        OkHttpManager.client = getClient().newBuilder().connectTimeout(time, TimeUnit.MILLISECONDS).build();
    }

    public static void setReadTimeout(long time) {
        OkHttpManager.client = getClient().newBuilder().readTimeout(time, TimeUnit.MILLISECONDS).build();
    }

    public static void setWriteTimeout(long time) {
        OkHttpManager.client = getClient().newBuilder().writeTimeout(time, TimeUnit.MILLISECONDS).build();
    }

    /**
     * Interceptors, certificates and timeouts applied through the mutators are dropped; the static
     * timeout fields still apply to the rebuilt client.
     */
    public static void release() {
        OkHttpManager.client = null;
    }


    /**
     * Offline, the request goes out with FORCE_CACHE, so OkHttp answers from cache or, when
     * nothing is cached, with a 504 response instead of contacting the network.
     */
    static class HttpCacheInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // When the network is unavailable, the request is rebuilt with FORCE_CACHE before it proceeds.
            if (!NetworkUtil.isNetworkAvailable(AppNetDelegate.getAppContext())) {
                request = request.newBuilder()
                        .cacheControl(CacheControl.FORCE_CACHE)
                        .build();
                Log.d("Okhttp", "no network");
            }
            Response originalResponse = chain.proceed(request);

            Response response = null;
            // Connectivity is checked again after the response, this time with isConnected rather
            // than isNetworkAvailable, so the header chosen below follows the state at that
            // moment.
            if (NetworkUtil.isConnected(AppNetDelegate.getAppContext())) {
                // When online, the response's Cache-Control takes the string from request.cacheControl().
                String cacheControl = request.cacheControl().toString();
                response = originalResponse.newBuilder()
                        .header("Cache-Control", cacheControl)
                        .removeHeader("Pragma")
                        .build();
            } else {
                // 60 * 60 * 24 * 28 = 2,419,200 seconds, i.e. 28 days, written into the response's
                // Cache-Control as max-stale.
                int maxStale = 60 * 60 * 24 * 28;
                response = originalResponse.newBuilder()
                        .header("Cache-Control", "public, only-if-cached, max-stale=" + maxStale)
                        .removeHeader("Pragma")
                        .build();
            }


            return response;
        }
    }


}
