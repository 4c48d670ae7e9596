package com.calsalio.basic.data.http.okhttp.interceptor;

import com.calsalio.basic.data.http.okhttp.body.DownloadProgressResponseBody;
import com.calsalio.basic.data.http.okhttp.listener.DownloadProgressListener;

import java.io.IOException;

import okhttp3.ab;
import okhttp3.ad;
import okhttp3.w;

/**
 * The request is passed on unchanged. Only the body taken from originalResponse.h() is wrapped
 * with the listener for progress.
 */
public class DownloadProgressInterceptor implements w {
    private DownloadProgressListener progressListener;

    public DownloadProgressInterceptor(DownloadProgressListener listener) {
        progressListener = listener;
    }

    @Override
    public ad intercept(w.a_2 chain) throws IOException {
        ab original = chain.a();
        ad originalResponse;
        originalResponse = chain.a(original);
        return originalResponse.i().a(
                new DownloadProgressResponseBody(originalResponse.h(), progressListener)).a();
    }
}
