package com.calsalio.basic.data.http.okhttp.interceptor;

import com.calsalio.basic.data.http.okhttp.body.UploadProgressRequestBody;
import com.calsalio.basic.data.http.okhttp.listener.UploadProgressListener;

import java.io.IOException;

import okhttp3.ab;
import okhttp3.ad;
import okhttp3.w;

public class UpLoadProgressInterceptor implements w {

    /**
     * One listener receives progress for every request that passes through this interceptor.
     */
    private UploadProgressListener progressListener;

    public UpLoadProgressInterceptor(UploadProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public ad intercept(w.a_2 chain) throws IOException {
        ab request = chain.a();
        // When request.d() is null nothing is wrapped, and the request goes on unchanged.
        if (request.d() == null) {
            return chain.a(request);
        } else {
            // request.b() is kept, and request.d() is replaced by its wrapped form.
            ab progressRequest = request.f().a(request.b(),
                    new UploadProgressRequestBody(request.d(), progressListener))
                    .d();
            return chain.a(progressRequest);
        }
    }


}
