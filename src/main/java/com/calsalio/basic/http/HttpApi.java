/*
 * Builds an OkHttp client and a Retrofit HttpService for each call, then runs GET, form POST, JSON
 * POST or multipart upload requests. Each runs either blocking, returning the raw Retrofit
 * Response, or as an Observable of the ResponseBody. Requests by full URL find their base address
 * with getHost; the others join a host with an encoded path. Subclasses customise the client and
 * the Retrofit builder by overriding newOkHttpBuilder and newRetrofitBuilder, which the newApi
 * methods use.
 */
package com.calsalio.basic.http;

import com.calsalio.basic.base.helper.RxSchedulers;
import com.calsalio.basic.data.http.okhttp.interceptor.HeTLoggerInterceptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;

public class HttpApi extends BaseHttp {
    /**
     * Replaced by each newApi call, so it only holds the Retrofit built most recently.
     */
    protected Retrofit retrofit;

    /**
     * The default timeouts are inherited constants; newOkHttpBuilder applies them in milliseconds.
     */
    public HttpApi() {
        this(READ_TIMEOUT, WRITE_TIMEOUT, CONNECT_TIMEOUT);
    }

    public HttpApi(long readTimeOut, long writeTimeOut, long connectTimeOut) {
        super(readTimeOut, writeTimeOut, connectTimeOut);
    }

    public List<MultipartBody.Part> addFiles(String type, File file) {
        List<MultipartBody.Part> requestBodys = new ArrayList();
        RequestBody requestFile = RequestBody.create(MediaType.parse("text/*"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData(type, file.getName(), requestFile);
        requestBodys.add(body);
        return requestBodys;
    }

    public List<MultipartBody.Part> addFiles(String type, File file, Map params) {
        List<MultipartBody.Part> requestBodys = new ArrayList();
        RequestBody requestFile = RequestBody.create(MediaType.parse("text/*"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData(type, file.getName(), requestFile);
        requestBodys.add(body);
        // Each extra entry becomes a plain text form field; keys and values must be non-null
        // because toString is called on both.
        if ((params != null) && (params.size() > 0)) {
            for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
                MultipartBody.Part partParam = MultipartBody.Part.createFormData(entry.getKey().toString(), entry.getValue().toString());
                requestBodys.add(partParam);
            }
        }

        return requestBodys;
    }

    /**
     * Sends the file under the form field "avatar" and blocks until the reply arrives.
     */
    public Response<ResponseBody> uploadFile(String baseUrl, String url, File file) throws IOException {
        List<MultipartBody.Part> requestBodys = addFiles("avatar", file);
        return newApi(baseUrl).uploadFilesWithParts(url, requestBodys).execute();
    }

    public Response<ResponseBody> uploadFile(String baseUrl, String url, String type, File file) throws IOException {
        List<MultipartBody.Part> requestBodys = addFiles(type, file);
        return newApi(baseUrl).uploadFilesWithParts(url, requestBodys).execute();
    }

    public Observable<ResponseBody> uploadFileAsync(String baseUrl, String url, String type, File file) {
        List<MultipartBody.Part> requestBodys = addFiles(type, file);
        return newApi(baseUrl).uploadFilesWithPartsAsync(url, requestBodys).compose(RxSchedulers.io_main());
    }

    public Observable<ResponseBody> uploadFileAndParamsAsync(String baseUrl, String url, String type, File file, Map params) {
        List<MultipartBody.Part> requestBodys = addFiles(type, file, params);
        return newApi(baseUrl).uploadFilesWithPartsAsync(url, requestBodys).compose(RxSchedulers.io_main());
    }

    /**
     * Here url serves as the Retrofit base, paramName as the encoded path and val as the form
     * field name of the file.
     */
    public Response<ResponseBody> uploadFileAndParams(String url, String paramName, String val, File file, Map params) throws IOException {
        List<MultipartBody.Part> requestBodys = addFiles(val, file, params);
        return newApi(url).uploadFilesWithParts(paramName, requestBodys).execute();
    }

    public Observable<ResponseBody> doPostFileAsync(String host, String path, List<MultipartBody.Part> requestBodys) {
        return newApi(host).uploadFilesWithPartsAsync(path, requestBodys).compose(RxSchedulers.io_main());
    }

    public Response<ResponseBody> doPostFile(String host, String path, List<MultipartBody.Part> requestBodys) throws IOException {
        return newApi(host).uploadFilesWithParts(path, requestBodys).execute();
    }

    public Response<ResponseBody> doPostSync(String host, String path, Map params) throws IOException {
        return newApi(host).doPostSync(path, params).execute();
    }

    public Response<ResponseBody> doPostUrlSync(String url, Map params) throws IOException {
        return newApi(getHost(url)).doPostUrlSync(url, params).execute();
    }

    public Response<ResponseBody> doPostJsonSync(String host, String path, String jsonStr) throws IOException {
        // The JSON string is sent as given, encoded as UTF-8, and is not parsed or reformatted
        // here.
        return newApi(host).doPostJsonSync(path, RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), jsonStr)).execute();
    }

    public Response<ResponseBody> doGetUrlSync(String url) throws IOException {
        return newApi(getHost(url)).doGetUrlSync(url).execute();
    }

    public Response<ResponseBody> doGetSync(String host, String path, Map params) throws IOException {
        return newApi(host).doGetSync(path, params).execute();
    }

    public Observable<ResponseBody> doPostJson(String host, String path, String jsonStr) {
        return newApi(host).doPostJson(path, RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), jsonStr)).compose(RxSchedulers.io_main());
    }

    public Observable<ResponseBody> doPost(String host, String path, Map params) {
        return newApi(host).doPost(path, params).compose(RxSchedulers.io_main());
    }

    public Observable<ResponseBody> doPostUrl(String url, Map params) {
        return newApi(getHost(url)).doPostUrl(url, params).compose(RxSchedulers.io_main());
    }

    public Observable<ResponseBody> doGet(String host, String path, Map params) {
        return newApi(host).doGet(path, params).compose(RxSchedulers.io_main());
    }

    public Observable<ResponseBody> doGetUrl(String url) {
        return newApi(getHost(url)).doGetUrl(url).compose(RxSchedulers.io_main());
    }

    @Override
    public OkHttpClient.Builder newOkHttpBuilder() {
        // The timeouts are set in milliseconds, and the logger is added first, so overrides that
        // call super place their own interceptors after it.
        return new OkHttpClient.Builder().readTimeout(this.readTimeOut, TimeUnit.MILLISECONDS)
                .writeTimeout(this.writeTimeOut, TimeUnit.MILLISECONDS)
                .connectTimeout(this.connectTimeOut, TimeUnit.MILLISECONDS).addInterceptor(new HeTLoggerInterceptor("uuok", true));
    }

    @Override
    public Retrofit.Builder newRetrofitBuilder(String host, OkHttpClient okhttpClient) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(host);
        builder.client(okhttpClient);
        // The RxJava adapter lets HttpService methods return Observable as well as Call.
        builder.addCallAdapterFactory(RxJavaCallAdapterFactory.create());
        builder.addConverterFactory(GsonConverterFactory.create());
        return builder;
    }

    /**
     * Builds a new client and Retrofit instance for every request made through the do and upload
     * methods.
     */
    protected HttpService newApi(String host) {
        return newApi(host, HttpService.class, newOkHttpBuilder().build());
    }

    @Override
    public <T> T newApi(String host, Class<T> service) {
        return newApi(host, service, newOkHttpBuilder().build());
    }

    @Override
    public <T> T newApi(String host, Class<T> service, OkHttpClient okHttpClient) {
        // The service proxy keeps the Retrofit it was created from, so replacing the field later
        // does not affect services already returned.
        this.retrofit = newRetrofitBuilder(host, okHttpClient).build();
        return this.retrofit.create(service);
    }
}
