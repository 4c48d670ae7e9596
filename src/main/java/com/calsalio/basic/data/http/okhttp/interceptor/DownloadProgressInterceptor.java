/*
 * Adds download progress reporting to responses as they pass through the chain. The request goes
 * on as it is, and the response is rebuilt around a DownloadProgressResponseBody that holds the
 * original body and the listener given at construction.
 */
package com.calsalio.basic.data.http.okhttp.interceptor;

import com.calsalio.basic.data.http.okhttp.body.DownloadProgressResponseBody;
import com.calsalio.basic.data.http.okhttp.listener.DownloadProgressListener;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The request is passed on unchanged. Only the body taken from originalResponse.body() is wrapped
 * with the listener for progress.
 */
public class DownloadProgressInterceptor implements Interceptor {
    /**
     * One listener is shared by every response that this interceptor instance wraps.
     */
    private DownloadProgressListener progressListener;

    public DownloadProgressInterceptor(DownloadProgressListener listener) {
        progressListener = listener;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();
        Response originalResponse;
        originalResponse = chain.proceed(original);
        return originalResponse.newBuilder().body(
                new DownloadProgressResponseBody(originalResponse.body(), progressListener)).build();
    }
}
