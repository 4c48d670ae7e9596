/*
 * An OkHttp interceptor. Before sending, it logs each request line and, for form bodies, the
 * encoded fields. After the response arrives and showResponse is set, it logs the status code and
 * up to 64 KiB of body text. The caller's response body is left unread.
 */
package com.calsalio.basic.data.http.okhttp.interceptor;

import com.calsalio.log.Logc;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

/**
 * Logs each request (method, url, form fields) and, when showResponse, the response's code
 * and body text, under the tag through Logc.
 */
public class HeTLoggerInterceptor implements Interceptor {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final String tag;
    private final boolean showResponse;

    public HeTLoggerInterceptor(String tag, boolean showResponse) {
        this.tag = tag;
        this.showResponse = showResponse;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Multipart, JSON and other non-form bodies log as an empty string.
        Logc.e(tag, request.method() + " " + request.url() + " " + bodyText(request.body()));
        Response response = chain.proceed(request);
        if (showResponse && response.body() != null) {
            // peekBody copies at most 64 KiB, so the original stream stays readable for Retrofit;
            // longer bodies appear truncated in the log.
            ResponseBody body = response.peekBody(64 * 1024);
            Logc.e(tag, response.code() + " " + print(body.string(), response.request()));
        }
        return response;
    }

    /**
     * A response body with the request it answers, for the log.
     */
    public static String print(String body, Request request) {
        return request.method() + " " + request.url() + "\n" + body;
    }

    private static String bodyText(RequestBody body) throws IOException {
        if (!(body instanceof FormBody)) {
            return "";
        }
        Buffer buffer = new Buffer();
        // A FormBody holds its fields in memory, so writing it to a side buffer leaves it
        // sendable. The text is the url-encoded form, such as a=1&b=x%20y.
        body.writeTo(buffer);
        return buffer.readString(UTF8);
    }
}
