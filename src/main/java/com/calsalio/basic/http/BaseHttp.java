/*
 * Holds the timeouts and TLS inputs that subclasses build their clients from, through a chain of
 * abstract hooks: an OkHttp builder, a Retrofit builder over a host and client, and a service
 * proxy for a host. The timeouts start from the constructor, and the setters replace them or add
 * TLS material at any time. Nothing here reads them, so changes only count for clients built
 * afterwards.
 */
package com.calsalio.basic.http;

import com.google.gson.Gson;

import java.io.InputStream;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * Settings shared by the per-call HTTP facades: timeouts in milliseconds and the TLS material, plus
 * the hooks that build a client, a Retrofit and a service from them.
 */
public abstract class BaseHttp {

    /**
     * 30 * 1000 = 30000 ms, that is 30 s; the constructor does not fall back to these, so callers
     * must pass them.
     */
    public static final long READ_TIMEOUT = 30 * 1000;
    public static final long WRITE_TIMEOUT = 30 * 1000;
    public static final long CONNECT_TIMEOUT = 30 * 1000;

    protected long readTimeOut;
    protected long writeTimeOut;
    protected long connectTimeOut;
    /**
     * Streams are kept as given and not read or closed here; they stay null until set.
     */
    protected InputStream[] certificates;
    protected InputStream bksFile;
    protected String password;

    public BaseHttp(long readTimeOut, long writeTimeOut, long connectTimeOut) {
        this.readTimeOut = readTimeOut;
        this.writeTimeOut = writeTimeOut;
        this.connectTimeOut = connectTimeOut;
    }

    public void setReadTimeOut(long readTimeOut) {
        this.readTimeOut = readTimeOut;
    }

    public void setWriteTimeOut(long writeTimeOut) {
        this.writeTimeOut = writeTimeOut;
    }

    public void setConnectTimeOut(long connectTimeOut) {
        this.connectTimeOut = connectTimeOut;
    }

    public void setCertificates(InputStream... certificates) {
        this.certificates = certificates;
    }

    public void setBksFile(InputStream bksFile) {
        this.bksFile = bksFile;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * The base of an absolute url, e.g. "http://127.0.0.1:8080/" for "http://127.0.0.1:8080/v1/x?a=1".
     */
    public String getHost(String url) {
        HttpUrl parsed = HttpUrl.get(url);
        return parsed.scheme() + "://" + parsed.host() + ":" + parsed.port() + "/";
    }

    public Gson newGson() {
        return new Gson();
    }

    public abstract OkHttpClient.Builder newOkHttpBuilder();

    public abstract Retrofit.Builder newRetrofitBuilder(String host, OkHttpClient okHttpClient);

    public abstract <T> T newApi(String host, Class<T> service);

    public abstract <T> T newApi(String host, Class<T> service, OkHttpClient okHttpClient);
}
