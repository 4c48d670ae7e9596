/*
 * Wraps an HttpApi subclass to send GET, form, JSON and multipart requests and turn each response
 * body into a caller-chosen type, either blocking or as an RxJava Observable. The embedded
 * subclass adds User-Agent and cookie headers, one disk cache shared by the clients it builds,
 * extra interceptors and an SSL socket factory made from the certificate inputs given to the
 * constructor. Every request method passes through to httpApi and then feeds the ResponseBody to
 * decode. decode picks raw text, hand-filled ApiResult or Gson parsing of the whole body or of its
 * "data" field, by the requested Type. A parsed AuthModel is also stored in TokenManager.
 */
package com.calsalio.basic.http;

import android.os.Environment;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calsalio.basic.AppNetDelegate;
import com.calsalio.basic.constact.AppConstant;
import com.calsalio.basic.data.api.token.TokenManager;
import com.calsalio.basic.data.api.token.model.AuthModel;
import com.calsalio.basic.data.http.okhttp.interceptor.HeTInterceptor;
import com.calsalio.basic.data.http.okhttp.interceptor.HttpCacheInterceptor;
import com.calsalio.basic.data.http.retrofit2.converter.GsonConverterFactory;
import com.calsalio.basic.data.http.ssl.HttpsUtils;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.utils.SystemInfoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class HeTHttpApi {

    /**
     * Anonymous subclass that shapes every client and Retrofit builder this wrapper uses; it is
     * created with HttpApi's default timeouts, which the constructor then overwrites before any
     * request is sent.
     */
    private HttpApi httpApi = new HttpApi() {
        // Created lazily on the first client build and kept for the life of this HeTHttpApi; reads
        // and writes are guarded by the lock on this anonymous instance.
        private Cache sharedCache;

        @Override
        public Retrofit.Builder newRetrofitBuilder(String host, OkHttpClient okHttpClient) {
            // Retrofit asks converter factories in the order they were added, so this factory
            // built from newGson() sits after the plain Gson factory the superclass already
            // registered.
            Retrofit.Builder builder = super.newRetrofitBuilder(host, okHttpClient);
            builder.addConverterFactory(GsonConverterFactory.create(newGson()));

            return builder;
        }

        @Override
        public OkHttpClient.Builder newOkHttpBuilder() {
            OkHttpClient.Builder builder = super.newOkHttpBuilder();

            // Header values are computed on each request, so a changed user agent or cookie from
            // SystemInfoUtils takes effect without rebuilding the client; addHeader appends rather
            // than replacing a header of the same name.
            Interceptor headerInterceptor = new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    request = request.newBuilder()
                            .addHeader("User-Agent", SystemInfoUtils.getUserAgent(AppNetDelegate.getAppContext(),AppConstant.APPID))
                            .addHeader("cookie", SystemInfoUtils.getClifeStrategy())
                            .build();
                    return chain.proceed(request);
                }
            };

            // The app cache directory is preferred; when the app context or its cache dir is null,
            // the cache falls back to a "het" folder under external storage.
            File httpCacheDirectory = null;
            if (AppNetDelegate.getAppContext() != null && AppNetDelegate.getAppContext().getCacheDir() != null) {
                httpCacheDirectory = AppNetDelegate.getAppContext().getCacheDir();
            } else {
                String sdCardRoot = Environment.getExternalStorageDirectory()
                        .getAbsolutePath();
                httpCacheDirectory = new File(sdCardRoot + "/het");
            }

            // The size cap is 100 * 1024 * 1024 = 104,857,600 bytes. This builder runs once per
            // client, so the Cache is opened once and shared by every client.
            Cache cache;
            synchronized (this) {
                if (sharedCache == null) {
                    sharedCache = new Cache(httpCacheDirectory, 100 * 1024 * 1024);
                }
                cache = sharedCache;
            }
            // Application interceptors run in the order added: first the logger from the
            // superclass, then cache handling, then the headers, then HeTInterceptor, each passing
            // its request inward.
            builder.addInterceptor(new HttpCacheInterceptor());
            builder.addInterceptor(headerInterceptor);
            builder.addInterceptor(new HeTInterceptor());
            builder.cache(cache);
            // The certificates, key-store stream and password come from the setters called in the
            // constructor, and are null when the shorter constructors are used; the trust manager
            // is taken from the same socket factory.
            javax.net.ssl.SSLSocketFactory sslSocketFactory = HttpsUtils.getSslSocketFactory(certificates, bksFile, password);
            builder.sslSocketFactory(sslSocketFactory, HttpsUtils.getTrustManager(sslSocketFactory));

            return builder;
        }
    };

    /**
     * Uses the timeout constants from HttpApi, no key store and no certificates.
     */
    public HeTHttpApi(){
        this(HttpApi.READ_TIMEOUT,HttpApi.WRITE_TIMEOUT,HttpApi.CONNECT_TIMEOUT);
    }

    private void test(){
        new HeTHttpApi();
    }
    public HeTHttpApi(long readTimeOut, long writeTimeOut, long connectTimeOut) {
        // The bare null reaches the varargs parameter as a null array, not as an array holding one
        // null element.
        this(readTimeOut, writeTimeOut, connectTimeOut, null);
    }

    // https 使用
    public HeTHttpApi(long readTimeOut, long writeTimeOut, long connectTimeOut, InputStream... certificates) {
        // bksFile and password are null here, so only the given certificate streams reach the SSL
        // setup.
        this(readTimeOut, writeTimeOut, connectTimeOut, null, null, certificates);
    }

    /**
     * The httpApi field initializer has already run with default timeouts; these setters replace
     * them before any client exists, since clients are only built inside the request methods.
     */
    public HeTHttpApi(long readTimeOut, long writeTimeOut, long connectTimeOut, InputStream bksFile, String password, InputStream... certificates) {
        this.httpApi.setReadTimeOut(readTimeOut);
        this.httpApi.setWriteTimeOut(writeTimeOut);
        this.httpApi.setConnectTimeOut(connectTimeOut);
        this.httpApi.setBksFile(bksFile);
        this.httpApi.setPassword(password);
        this.httpApi.setCertificates(certificates);
    }

    /**
     * Blocks the calling thread; for a non-2xx status Retrofit's body() is null, so decode returns
     * null instead of throwing, while network IOExceptions reach the caller.
     */
    public <T> T postFileSync(String url, String paramsKey, List<MultipartBody.Part> requestBodys, final Type type) throws IOException {
        retrofit2.Response<ResponseBody> response = this.httpApi.doPostFile(url, paramsKey, requestBodys);
        return decode((ResponseBody) response.body(), type);
    }

    public <T> Observable<T> postFile(String url, String paramsKey, List<MultipartBody.Part> requestBodys, final Type type) {
        return this.httpApi.doPostFileAsync(url, paramsKey, requestBodys).compose(transformer(type));
    }

    /**
     * Form-encoded POST to host plus path; nothing is sent until the returned Observable is
     * subscribed, and the decoded value is delivered on the Android main thread.
     */
    public <T> Observable<T> post(String url, String paramsKey, Map params, final Type type) {
        return this.httpApi.doPost(url, paramsKey, params).compose(transformer(type));
    }

    public <T> Observable<T> postJson(String url, String paramsKey, String jsonStr, final Type type) {
        return this.httpApi.doPostJson(url, paramsKey, jsonStr).compose(transformer(type));
    }

    public <T> Observable<T> postUrl(String url, Map params, final Type type) {
        return this.httpApi.doPostUrl(url, params).compose(transformer(type));
    }

    public <T> Observable<T> get(String url, String paramsKey, Map params, final Type type) {
        return this.httpApi.doGet(url, paramsKey, params).compose(transformer(type));
    }

    public <T> Observable<T> getUrl(String url, final Type type) {
        return this.httpApi.doGetUrl(url).compose(transformer(type));
    }

    /**
     * Form-encoded POST run on the calling thread; as with postFileSync, a non-2xx reply yields
     * null.
     */
    public <T> T postSync(String url, String paramsKey, Map params, Type type) throws IOException {
        retrofit2.Response<ResponseBody> response = this.httpApi.doPostSync(url, paramsKey, params);
        return decode(response.body(), type);
    }

    public <T> T postJsonSync(String url, String paramsKey, String jsonStr, Type type) throws IOException {
        retrofit2.Response<ResponseBody> response = this.httpApi.doPostJsonSync(url, paramsKey, jsonStr);
        return decode(response.body(), type);
    }

    /**
     * Despite the JSON name, this sends a form-encoded POST of params to the full url, with the
     * base address taken from that url.
     */
    public <T> T postJsonSync(String url, Map params, Type type) throws IOException {
        retrofit2.Response<ResponseBody> response = this.httpApi.doPostUrlSync(url, params);
        return decode(response.body(), type);
    }

    public <T> T getSync(String url, String paramsKey, Map params, Type type) throws IOException {
        retrofit2.Response<ResponseBody> response = this.httpApi.doGetSync(url, paramsKey, params);
        return decode(response.body(), type);
    }

    public <T> T getUrlSync(String url, Type type) throws IOException {
        retrofit2.Response<ResponseBody> response = this.httpApi.doGetUrlSync(url);
        return decode(response.body(), type);
    }

    /**
     * Returns a builder already carrying the headers, shared cache, interceptors and SSL setup, so
     * callers can add to it before build().
     */
    public OkHttpClient.Builder newOkHttpBuilder() {
        return this.httpApi.newOkHttpBuilder();
    }

    public Retrofit.Builder newRetrofitBuilder(String host, OkHttpClient okHttpClient) {
        return this.httpApi.newRetrofitBuilder(host, okHttpClient);
    }

    public <T> T newApi(String host, Class<T> service) {
        // Every call builds a new client, with its own interceptors and the shared Cache instance.
        return newApi(host, service, newOkHttpBuilder().build());
    }

    /**
     * A client passed in is used as is, so it only has the headers, cache and SSL settings if it
     * came from newOkHttpBuilder(); the Retrofit builder still adds the RxJava adapter and both
     * Gson converters.
     */
    public <T> T newApi(String host, Class<T> service, OkHttpClient okHttpClient) {
        return this.httpApi.newApi(host, service, okHttpClient);
    }

    /**
     * Builds the per-call Rx pipeline: subscription moved to the IO scheduler, the body mapped
     * through Decode, then delivery on the Android main thread.
     */
    private <T> Observable.Transformer<? super ResponseBody, T> transformer(final Type type) {
        return new Observable.Transformer<ResponseBody, T>() {
            public Observable<T> call(Observable<ResponseBody> observable) {
                // decode runs before observeOn, on whichever thread the upstream emits; only the
                // final value is moved to the main thread.
                observable = observable.subscribeOn(Schedulers.io());
                return observable.map(new HeTHttpApi.Decode<T>(type))
                        .observeOn(AndroidSchedulers.mainThread());
            }
        };
    }

    /**
     * Adapts decode to Rx's Func1 so map can call it; as an inner class it holds the enclosing
     * HeTHttpApi for newGson and the token hook.
     */
    class Decode<T> implements Func1<ResponseBody, T> {
        /**
         * This String default is always replaced by the constructor argument.
         */
        private Type type = new TypeToken<String>() {
        }.getType();

        public Decode(Type type) {
            this.type = type;
        }

        public T call(ResponseBody body) {
            return HeTHttpApi.this.decode(body, this.type);
        }
    }

    /**
     * Returns null for a null body, or when reading the body or parsing its top-level JSON fails;
     * Gson syntax errors are not caught here and reach the caller, or onError on the Rx path.
     */
    private <T> T decode(ResponseBody body, Type type) {
        if (body == null) {
            return null;
        } else {
            T result = null;

            try {
                // string() reads the whole body into memory and closes it, so the body cannot be
                // read a second time.
                String jsonStr = body.string();
                Gson gson = this.httpApi.newGson();
                // For plain classes, String returns the raw text, ApiResult is filled by hand, and
                // AuthModel and every other class are parsed from the "data" field only.
                if (type instanceof Class) {
                    if (type.equals(String.class)) {
                        return (T) jsonStr;
                    }

                    if (type.equals(AuthModel.class)) {
                        result = gson.fromJson(parseData(jsonStr), type);
                        interceptLogin(result);
                        return (T) result;
                    }

                    // Here data stays a String holding the raw JSON text, not a parsed object.
                    if (type.equals(ApiResult.class)) {
                        return (T) parseApiResult(jsonStr);
                    }

                    return (T) gson.fromJson(parseData(jsonStr), type);
                }

                // Every non-Class Type reaches this branch and is cast to ParameterizedType, so
                // callers must pass a generic type such as one from a TypeToken.
                if (type instanceof Type) {
                    ParameterizedType parameterizedType = (ParameterizedType) type;
                    // ApiResult<X> is parsed from the whole body so Gson fills code, msg and a
                    // typed data; interceptLogin then sees an ApiResult, not an AuthModel, so no
                    // token is stored on this path.
                    if (parameterizedType.getRawType().equals(ApiResult.class)) {
                        result = gson.fromJson(jsonStr, type);
                        interceptLogin(result);
                        return (T) result;
                    }

                    // Any other generic type, for example List<Foo>, is parsed from the data text
                    // alone.
                    result = gson.fromJson(parseData(jsonStr), type);
                    interceptLogin(result);
                    return (T) result;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Stores a parsed AuthModel as the current auth in TokenManager; any other result, including
     * null, is ignored.
     */
    private void interceptLogin(Object result) {
        if (result != null && result instanceof AuthModel) {
            TokenManager.getInstance().setAuthModel((AuthModel) result);
        }
    }

    /**
     * Example: {"code":0,"data":{"id":5}} gives the string {"id":5}, because getString returns a
     * nested object's JSON text; with no data key it returns null, and Gson maps a null string to
     * null.
     */
    private String parseData(String jsonStr) throws JSONException {
        ApiResult apiResult = parseApiResult(jsonStr);
        return apiResult == null || apiResult.getData() == null ? null : apiResult.getData().toString();
    }

    /**
     * Returns null for a null or empty string; otherwise only the keys present are copied, leaving
     * the rest at ApiResult's defaults, and a non-object body or a code that cannot be read as an
     * int throws JSONException.
     */
    private ApiResult parseApiResult(String jsonStr) throws JSONException {
        ApiResult apiResult = null;

        if (TextUtils.isEmpty(jsonStr)) {
            return apiResult;
        }

        JSONObject jsonObject = new JSONObject(jsonStr);
        apiResult = new ApiResult();

        if (jsonObject.has("code")) {
            apiResult.setCode(jsonObject.getInt("code"));
        }

        if (jsonObject.has("data")) {
            apiResult.setData(jsonObject.getString("data"));
        }

        if (jsonObject.has("msg")) {
            apiResult.setMsg(jsonObject.getString("msg"));
        }

        return apiResult;
    }
}
