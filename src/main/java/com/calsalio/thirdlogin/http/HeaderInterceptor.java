/*
 * One shared, stateless OkHttp interceptor that passes each request to
 * HttpClientFactory.proceedWithUserAgent, which adds a User-Agent header and continues the chain.
 */
package com.calsalio.thirdlogin.http;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

final class HeaderInterceptor implements Interceptor {
    private static final Interceptor INSTANCE = new HeaderInterceptor();


    private HeaderInterceptor() {}


    public static Interceptor getInstance() {
        return INSTANCE;
    }


    @Override
    public Response intercept(Chain chain) throws IOException {
        return HttpClientFactory.proceedWithUserAgent(chain);
    }
}
