package com.calsalio.basic.data.http.okhttp.interceptor;

import com.calsalio.basic.data.http.okhttp.body.UploadProgressRequestBody;
import com.calsalio.basic.data.http.okhttp.listener.UploadProgressListener;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class UpLoadProgressInterceptor implements Interceptor {

    /**
     * One listener receives progress for every request that passes through this interceptor.
     */
    private UploadProgressListener progressListener;

    public UpLoadProgressInterceptor(UploadProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        // When request.body() is null nothing is wrapped, and the request goes on unchanged.
        if (request.body() == null) {
            return chain.proceed(request);
        } else {
            // request.method() is kept, and request.body() is replaced by its wrapped form.
            Request progressRequest = request.newBuilder().method(request.method(),
                    new UploadProgressRequestBody(request.body(), progressListener))
                    .build();
            return chain.proceed(progressRequest);
        }
    }


}
