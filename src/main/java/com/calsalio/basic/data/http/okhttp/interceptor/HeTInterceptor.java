/*
 * Checks the result code of each text or JSON response and, for some codes, repairs the request
 * and resends it. process lets the request through; processResponse then buffers and logs the body
 * and parses it as ApiResult. Depending on the code it refreshes the token, stores a new
 * timestamp, recomputes the sign or signals logout. Resends go through processError or
 * processSignError, which rebuild form, multipart or query parameters with the current
 * accessToken, timestamp and sign from the TokenManager singleton. They feed the new response back
 * into processResponse, so retries nest until a response is accepted or errorCount passes 5.
 */
package com.calsalio.basic.data.http.okhttp.interceptor;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.calsalio.basic.base.RxBus;
import com.calsalio.basic.constact.AppConstant;
import com.calsalio.basic.data.api.token.HetParamsMerge;
import com.calsalio.basic.data.api.token.TokenManager;
import com.calsalio.basic.data.api.token.model.AuthModel;
import com.calsalio.basic.data.api.utils.Api;
import com.calsalio.basic.data.http.okhttp.OkHttpManager;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.utils.DateTimeUtils;
import com.calsalio.log.Logc;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

import okio.Buffer;
import okio.BufferedSource;

/**
 * Description :
 * 统一处理Token,appId,sign,token过期，重新登录，
 * 根据code做不同的处理
 */
public class HeTInterceptor implements Interceptor {

    public static void main(String[] args) {
    }

    /**
     * Used when the response has no Content-Type, and as the fallback when its Content-Type names
     * no charset.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Wall-clock milliseconds of the last successful refresh. It is static, so all instances share
     * it; at 0 the first refreshToken call always runs the refresh request.
     */
    private static long refreshTokenTime = 0;
    /**
     * Counts the codes handled in a row on this instance. processResponse checks it before parsing
     * to bound nested resends, and resets it when a response is accepted or the limit is hit.
     */
    private int errorCount = 0;

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        return process(chain);
    }

    private boolean isText(MediaType mediaType) {

        if (mediaType != null) {
            if (mediaType.type() != null
                  && mediaType.type().equals("text")) {
                return true;
            }

            if (mediaType.subtype() != null
                  && mediaType.subtype().equals("json")) {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns either response itself or the response of a resend built from request. Each resend's
     * response comes back through here, so the recursion runs through processError and
     * processSignError.
     */
    private Response processResponse(Interceptor.Chain chain, Request request, Response response) throws IOException {
        ResponseBody responseBody = response.body();
        BufferedSource source = responseBody.source();
        source.request(Long.MAX_VALUE); // Buffer the entire body.
        // The body is read from a clone, which leaves the source's buffer whole, so the caller can
        // still read the full body later.
        Buffer buffer = source.buffer();

        Charset charset = UTF8;
        MediaType contentType = responseBody.contentType();
        if (contentType != null) {
            // charset(UTF8) returns UTF-8 when the Content-Type has no charset parameter.
            charset = contentType.charset(UTF8);
        }
        String bodyString = buffer.clone().readString(charset);

        boolean isText = isText(contentType);

        // Logging happens before the text check, so non-text bodies are also decoded with the
        // charset and logged.
        if (!TextUtils.isEmpty(bodyString))
            Logc.e("uuok", HeTLoggerInterceptor.print(bodyString, response.request()));

        // Non-text responses are returned without any parsing and leave errorCount as it is.
        if (!isText) {
            return response;
        }

        // errorCount is raised before each resend and checked here before parsing. After six
        // handled codes in a row, the seventh response is returned as it is and counting starts
        // again from 0.
        if (errorCount > 5) {
            errorCount = 0;
            return response;
        }
        if (!TextUtils.isEmpty(bodyString)) {
            Gson gson = new Gson();
            ApiResult apiResult = null;
            try {
                // Only the code of this raw ApiResult is read; the data is parsed again with a
                // typed token where a case needs it.
                apiResult = gson.fromJson(bodyString, ApiResult.class);
            } catch (JsonParseException e) {
                // a text body that is not JSON, such as a gateway's error page, is passed on as is
                e.printStackTrace();
            }
            if (apiResult != null) {
                switch (apiResult.getCode()) {
                    // Refreshes the token. If an AuthModel comes back, the request is resent with
                    // its accessToken; otherwise control falls to the end and the original
                    // response is returned.
                    case 100010101:
                    {
                        errorCount++;
                        Logc.debug(HeTLoggerInterceptor.print(bodyString, response.request()));
                        AuthModel authModel = refreshToken();
                        if (authModel != null) {
                            response = processAccessTokenError(chain, request);
                            return response;
                        }
                    }
                    break;
                    // Signals logout and then returns the original response.
                    case 100010102:
                    {
                        errorCount++;
                        Logc.debug(HeTLoggerInterceptor.print(bodyString, response.request()));
                        notifyLoginExit(apiResult);
                    }
                    break;
                    case 100010104:
                    {
                        errorCount++;
                        Logc.debug(HeTLoggerInterceptor.print(bodyString, response.request()));
                        // The body is parsed again with Long data, which is stored as the new
                        // timestamp before the resend reads it from TokenManager.
                        Type resultType = new TypeToken<ApiResult<Long>>() {
                        }.getType();
                        ApiResult<Long> result = gson.fromJson(bodyString, resultType);
                        TokenManager.getInstance().setTimestamp(result.getData());
                        response = processTimestampError(chain, request);
                        return response;
                    }
                    // Resends with the sign recomputed from the current parameters.
                    case 100010105:
                    {
                        errorCount++;
                        Logc.debug(HeTLoggerInterceptor.print(bodyString, response.request()));
                        response = processSignError(chain, request);
                        return response;
                    }

                    // Handled like 100010102, but without the debug log.
                    case 100021006:
                    {
                        errorCount++;
                        notifyLoginExit(apiResult);
                    }
                    break;
                }
            }
        }
        // Reached when the body is empty or not JSON, the code has no case, the refresh returned
        // nothing, or logout was signalled.
        errorCount = 0;
        return response;
    }

    /**
     * The original request is kept and passed on, because any resend is rebuilt from it.
     */
    private Response process(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);

        response = processResponse(chain, request, response);

        return response;
    }

    /**
     * Returns the sign over the request's parameters, or null when no entry is named sign, in
     * which case callers keep the old value. Every other entry is URL-decoded and added to
     * HetParamsMerge, with accessToken, refreshToken and timestamp taken from TokenManager, so the
     * sign matches the values the rebuilt request carries.
     */
    private String processSign(FormBody oldFormBody, String path, boolean isHttps) {
        HetParamsMerge hetParamsMerge = new HetParamsMerge();
        hetParamsMerge.setPath(path);
        hetParamsMerge.isHttps(isHttps);
        boolean isSign = false;
        for (int i = 0; i < oldFormBody.size(); i++) {
            String key = oldFormBody.encodedName(i);
            String value = oldFormBody.encodedValue(i);
            try {
                value = URLDecoder.decode(value, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (key.equals("sign")) {
                isSign = true;
                continue;
            }

            // With no stored AuthModel, accessToken and refreshToken are signed as empty strings.
            if (key.equals("accessToken")) {
                if (TokenManager.getInstance().getAuthModel() == null) {
                    value = "";

                } else {
                    value = TokenManager.getInstance().getAuthModel().getAccessToken();
                }
            } else if (key.equals("refreshToken")) {
                if (TokenManager.getInstance().getAuthModel() == null) {
                    value = "";

                } else {
                    value = TokenManager.getInstance().getAuthModel().getRefreshToken();
                }
            } else if (key != null && key.equals("timestamp")) {
                value = String.valueOf(TokenManager.getInstance().getTimestamp());
            }
            hetParamsMerge.add(key, value);
        }

        if (isSign) {
            return hetParamsMerge.sign();
        }
        return null;
    }

    /**
     * Resends request with a fresh sign. timestamp and accessToken are also overwritten with
     * current values, while every other entry keeps its encoded form through addEncoded.
     */
    private Response processSignError(Interceptor.Chain chain, Request request) throws IOException {
        String method = request.method();
        FormBody oldFormBody = request.body() instanceof FormBody ? (FormBody) request.body() : null;
        // With no form body (none, JSON or multipart), a non-GET request is resent unchanged. A
        // GET request takes its parameters from the query string instead.
        if (oldFormBody == null) {
            if (!request.method().equalsIgnoreCase("GET")) {
                return chain.proceed(request);

            } else {
                // encodedQuery is used, so the parsed entries keep their URL encoding, as form
                // entries do.
                oldFormBody = getRequestParams(request.url().encodedQuery());
            }
        }

        // The sign is computed once, from the current timestamp and accessToken, which the copied
        // entries take as well.
        String sign = processSign(oldFormBody, signPath(request), request.url().url().toString().startsWith("https"));

        FormBody.Builder builder = new FormBody.Builder();
        for (int i = 0; i < oldFormBody.size(); i++) {
            String key = oldFormBody.encodedName(i);
            String value = oldFormBody.encodedValue(i);

            if (!TextUtils.isEmpty(key)) {
                if (key.equals("sign")) {
                    // An empty or null sign leaves the old sign value in place.
                    if (!TextUtils.isEmpty(sign)) {
                        value = sign;
                    }
                } else if (key.equals("timestamp")) {
                    value = String.valueOf(TokenManager.getInstance().getTimestamp());
                } else if (key.equals("accessToken")) {
                    value = TokenManager.getInstance().getAuthModel() == null ? "" : TokenManager.getInstance().getAuthModel().getAccessToken();
                }
            }
            builder.addEncoded(key, value);
        }


        Request newRequest;
        // For GET, the rebuilt entries become the url's query; any other method is rebuilt as POST
        // with the new form body, whatever the original method was.
        if (method.equalsIgnoreCase("GET")) {
            String params = packageParams(builder.build());
            // query() takes the decoded string from packageParams and encodes it again for the
            // url.
            HttpUrl newUrl = request.url()
                  .newBuilder()
                  .query(params)
                  .build();

            newRequest = request.newBuilder()
                  .url(newUrl)
                  .get()
                  .build();
        } else {
            String params = packageParams(builder.build());
            newRequest = request.newBuilder()
                  .post(builder.build())
                  .build();
        }
        // The resend's response goes through processResponse again, within the errorCount limit.
        Response response = chain.proceed(newRequest);
        response = processResponse(chain, newRequest, response);
        return response;
    }

    /**
     * The path the request was signed over: a whole path sent as one escaped segment comes back
     * as that segment; for a path sent as it is ("v1", ...) it is the decoded path.
     */
    private String signPath(Request request) {
        String path = request.url().pathSegments().get(0);
        if (path == null || path.equalsIgnoreCase("v1")) {
            try {
                path = URLDecoder.decode(request.url().encodedPath(), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return path;
    }

    private Response processRefreshTokenError(Interceptor.Chain chain, Request request) throws IOException {
        String refreshToken = "";
        if (TokenManager.getInstance().getAuthModel() != null) {
            refreshToken = TokenManager.getInstance().getAuthModel().getRefreshToken();
        }
        return processError(chain, request, "refreshToken", refreshToken);
    }

    /**
     * Called after refreshToken has stored a new AuthModel, so this reads the refreshed
     * accessToken; it is empty when none is stored.
     */
    private Response processAccessTokenError(Interceptor.Chain chain, Request request) throws IOException {
        String accessToken = "";
        if (TokenManager.getInstance().getAuthModel() != null) {
            accessToken = TokenManager.getInstance().getAuthModel().getAccessToken();
        }
        return processError(chain, request, "accessToken", accessToken);
    }

    /**
     * Sends the timestamp that processResponse just stored from the error response, written as a
     * decimal string.
     */
    private Response processTimestampError(Interceptor.Chain chain, Request request) throws IOException {
        String timestamp = TokenManager.getInstance().getTimestamp() + "";
        return processError(chain, request, "timestamp", timestamp);

    }

    /**
     * Rebuilds request with the entry named authKey set to newToken, and with sign, timestamp and
     * accessToken recomputed from TokenManager. It then resends the request and passes the
     * response to processResponse. Form bodies, multipart bodies and GET query strings each have
     * their own branch; a request that is not GET and has neither body type is resent unchanged.
     */
    private Response processError(Interceptor.Chain chain, Request request, String authKey, String newToken) throws IOException {
        Response response;

        String method = request.method();
        RequestBody body = request.body();
        if (body instanceof FormBody) {
            FormBody oldFormBody ;
            oldFormBody = (FormBody) request.body();
            if (oldFormBody == null) {
                if (!request.method().equalsIgnoreCase("GET")) {
                    return chain.proceed(request);
                } else {
                    oldFormBody = getRequestParams(request.url().query());
                }
            }
            FormBody.Builder builder = new FormBody.Builder();
            for (int i = 0; i < oldFormBody.size(); i++) {
                String key = oldFormBody.encodedName(i);
                String value = oldFormBody.encodedValue(i);
                if (!TextUtils.isEmpty(key)) {
                    // For accessToken and timestamp, the branches below overwrite this value with
                    // the same current TokenManager value.
                    if (key.equals(authKey)) {
                        value = newToken;
                    }

                    if (key.equals("sign")) {
                        String path = request.url().pathSegments().get(0);
                        boolean isHttps = request.url().url().toString().startsWith("https");

                        // When the first entry of request.url().pathSegments() is null or "v1", the decoded
                        // value of request.url().encodedPath() is signed instead.
                        if (path == null || path.equalsIgnoreCase("v1")) {
                            try {
                                path = URLDecoder.decode(request.url().encodedPath(), "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        // processSign reads the old form but substitutes current tokens itself, so
                        // it does not matter where sign stands among the entries.
                        String sign = processSign(oldFormBody, path, isHttps);

                        Logc.debug("uuok.sign1.path:" + path + " sign:" + sign + " pathSegments:" + request.url().pathSegments().toString()
                              + " url:" + request.url() + " encodedPath:" + request.url().encodedPath());
                        if (!TextUtils.isEmpty(sign)) {
                            value = sign;
                        }
                    } else if (key.equals("timestamp")) {
                        value = String.valueOf(TokenManager.getInstance().getTimestamp());
                    } else if (key.equals("accessToken")) {
                        if (TokenManager.getInstance().getAuthModel() == null) {
                            value = "";

                        } else {
                            value = TokenManager.getInstance().getAuthModel().getAccessToken();
                        }
                    }
                }
                // Every value is URL-decoded and encoded again as it is added, so an encoded '&'
                // or '=' stays inside its value.
                try {
                    value = URLDecoder.decode(value, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // add() encodes the decoded value again, so an escaped character keeps its meaning
                // in the new form.
                builder.add(key, value);
            }

            Request newRequest;
            // The same rule as in processSignError: GET gets a new query, and any other method
            // becomes POST.
            if (method.equalsIgnoreCase("GET")) {
                String params = packageParams(builder.build());
                HttpUrl newUrl = request.url()
                      .newBuilder()
                      .query(params)
                      .build();

                newRequest = request.newBuilder()
                      .url(newUrl)
                      .get()
                      .build();
            } else {
                String params = packageParams(builder.build());
                try {
                    params = URLDecoder.decode(params, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                newRequest = request.newBuilder()
                      .post(builder.build())
                      .build();
            }
            response = chain.proceed(newRequest);
            // The resend's response goes back through processResponse, so a new error code can
            // start another resend.
            response = processResponse(chain, newRequest, response);

        } else if (body instanceof MultipartBody) {
            MultipartBody oldFormBody;
            oldFormBody = (MultipartBody) request.body();
            // setType keeps the multipart type of the old body, while the new builder generates
            // its own boundary.
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(oldFormBody.type());
            for (int i = 0; i < oldFormBody.size(); i++) {
                MultipartBody.Part  newPart= oldFormBody.part(i);
                Headers headers = null;
                RequestBody body1 = null;
                // A Part's headers and body are read through reflection on its declared fields,
                // matched by value type.
                Field[] fields = newPart.getClass()
                      .getDeclaredFields();
                for (int j = 0; j < fields.length; j++) {
                    Field f = fields[j];
                    f.setAccessible(true);
                    Object o = null;
                    try {
                        o = f.get(newPart);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }

                    if (o instanceof Headers) {
                        headers = (Headers) o;
                    } else if (o instanceof RequestBody) {
                        body1 = (RequestBody) o;
                    }
                }

                // A part with no headers, or with an empty first header value, is not added to the
                // new body.
                if (headers != null) {
                    // The first header is Content-Disposition for parts made by createFormData,
                    // and its value is compared in full, ignoring case, with the three names
                    // below.
                    String value = headers.value(0);

                    if (!TextUtils.isEmpty(value)) {

                        //Content-Disposition: form-data; name="timestamp"
                        if (value.equalsIgnoreCase(
                              "form-data; name=\"appId\"")) {
                            // appId is replaced by AppConstant.APPID, and accessToken and
                            // timestamp by the current TokenManager values.
                            builder.addPart(
                                  MultipartBody.Part.createFormData("appId", AppConstant.APPID));
                        } else if (value.equalsIgnoreCase(
                              "form-data; name=\"accessToken\"")) {
                            builder.addPart(
                                  MultipartBody.Part.createFormData("accessToken", TokenManager.getInstance().getAuthModel() == null ? "" :
                                                         TokenManager.getInstance().getAuthModel().getAccessToken()));
                        } else if (value.equalsIgnoreCase(
                              "form-data; name=\"timestamp\"")) {
                            builder.addPart(
                                  MultipartBody.Part.createFormData("timestamp", String.valueOf(TokenManager.getInstance().getTimestamp())));
                        } else {
                            // Any other part is copied as it is, including file parts.
                            builder.addPart(newPart);
                        }
                    }
                }
            }

            // The new multipart body is always sent as POST.
            Request newRequest = request.newBuilder().post(builder.build())
                  .build();
            response = chain.proceed(newRequest);
            response = processResponse(chain, newRequest, response);
        } else {
            // no body (or another type, never a form body here): parameters come from the url for GET requests
            FormBody oldFormBody = null;
            if (oldFormBody == null) {
                if (!request.method().equalsIgnoreCase("GET")) {
                    return chain.proceed(request);
                } else {
                    oldFormBody = getRequestParams(request.url().encodedQuery());
                }
            }
            FormBody.Builder builder = new FormBody.Builder();
            for (int i = 0; i < oldFormBody.size(); i++) {
                String key = oldFormBody.encodedName(i);
                String value = oldFormBody.encodedValue(i);
                if (!TextUtils.isEmpty(key)) {
                    // For accessToken and timestamp, the branches below overwrite this value with
                    // the same current value.
                    if (key.equals(authKey)) {
                        value = newToken;
                    }

                    if (key.equals("sign")) {
                        // The sign is computed by signPath's rules over the parameters parsed from
                        // the query.
                        String sign = processSign(oldFormBody, signPath(request),
                              request.url().url().toString().startsWith("https"));
                        if (!TextUtils.isEmpty(sign)) {
                            value = sign;
                        }
                    } else if (key.equals("timestamp")) {
                        value = String.valueOf(TokenManager.getInstance().getTimestamp());
                    } else if (key.equals("accessToken")) {
                        if (TokenManager.getInstance().getAuthModel() == null) {
                            value = "";

                        } else {
                            value = TokenManager.getInstance().getAuthModel().getAccessToken();
                        }
                    }
                }
                // Values are decoded and then stored with addEncoded, so they sit in the form
                // decoded, and packageParams decodes them once more.
                try {
                    value = URLDecoder.decode(value, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                builder.addEncoded(key, value);
            }

            Request newRequest;
            if (method.equalsIgnoreCase("GET")) {
                // The rebuilt entries replace the url's query, and query() encodes them.
                String params = packageParams(builder.build());
                HttpUrl newUrl = request.url()
                      .newBuilder()
                      .query(params)
                      .build();

                newRequest = request.newBuilder()
                      .url(newUrl)
                      .get()
                      .build();
            } else {
                String params = packageParams(builder.build());
                try {
                    params = URLDecoder.decode(params, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                newRequest = request.newBuilder()
                      .post(builder.build())
                      .build();
            }
            response = chain.proceed(newRequest);
            // The resend's response is checked by processResponse like any other.
            response = processResponse(chain, newRequest, response);
        }
        return response;
    }


    private Response processErrorBak(Interceptor.Chain chain, Request request, String authKey, String newToken) throws IOException {
        String method = request.method();
        FormBody oldFormBody = (FormBody) request.body();
        if (oldFormBody == null) {
            if (!request.method().equalsIgnoreCase("GET")) {
                return chain.proceed(request);

            } else {
                oldFormBody = getRequestParams(request.url().query());
            }
        }

        FormBody.Builder builder = new FormBody.Builder();
        for (int i = 0; i < oldFormBody.size(); i++) {
            String key = oldFormBody.encodedName(i);
            String value = oldFormBody.encodedValue(i);
            if (!TextUtils.isEmpty(key)) {
                if (key.equals(authKey)) {
                    value = newToken;
                }

                if (key.equals("sign")) {
                    String sign = processSign(oldFormBody, request.url().pathSegments().get(0), request.url().url().toString().startsWith("https"));
                    if (!TextUtils.isEmpty(sign)) {
                        value = sign;
                    }

                }
            }
            try {
                value = URLDecoder.decode(value, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            builder.addEncoded(key, value);
        }

        Request newRequest;
        if (method.equalsIgnoreCase("GET")) {
            String params = packageParams(builder.build());
            HttpUrl newUrl = request.url()
                  .newBuilder()
                  .query(params)
                  .build();

            newRequest = request.newBuilder()
                  .url(newUrl)
                  .get()
                  .build();
        } else {
            String params = packageParams(builder.build());
            try {
                params = URLDecoder.decode(params, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            newRequest = request.newBuilder()
                  .post(builder.build())
                  .build();
        }
        Response response = chain.proceed(newRequest);
        response = processResponse(chain, newRequest, response);
        return response;
    }

    private Response processHetException(Interceptor.Chain chain, Request request) throws IOException {
        FormBody oldFormBody = (FormBody) request.body();
        FormBody.Builder builder = new FormBody.Builder();
        for (int i = 0; i < oldFormBody.size(); i++) {
            String key = oldFormBody.encodedName(i);
            String value = oldFormBody.encodedValue(i);

            if (!TextUtils.isEmpty(key)) {
                if (key.equals("accessToken")) {
                    if (TokenManager.getInstance().getAuthModel() == null) {
                        value = "";
                    } else {
                        value = TokenManager.getInstance().getAuthModel().getAccessToken();
                    }
                } else if (key.equals("refreshToken")) {
                    if (TokenManager.getInstance().getAuthModel() == null) {
                        value = "";

                    } else {
                        value = TokenManager.getInstance().getAuthModel().getRefreshToken();
                    }
                } else if (key != null && key.equals("timestamp")) {
                    value = String.valueOf(TokenManager.getInstance().getTimestamp());
                }
            }
            try {
                value = URLDecoder.decode(value, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            builder.addEncoded(key, value);
        }

        Request newRequest = request.newBuilder()
              .post(builder.build())
              .build();

        Response response = chain.proceed(newRequest);
        response = processResponse(chain, newRequest, response);
        return response;
    }

    private AuthModel reLogin() throws IOException {
        return null;
    }

    /**
     * Returns the stored AuthModel when the last successful refresh was under 10 ms ago; otherwise
     * it runs the refresh call synchronously on this thread. Code 0 with data stores the new
     * AuthModel and the time, and any other code signals logout. A null body or null data returns
     * null, so processResponse keeps the original response.
     */
    private synchronized AuthModel refreshToken() throws IOException {
        AuthModel authModel = null;
        if (System.currentTimeMillis() - refreshTokenTime < 10) {
            authModel = TokenManager.getInstance().getAuthModel();
        } else {
            ApiResult<AuthModel> apiResult = null;
            apiResult = (ApiResult<AuthModel>) Api.getInstance().refreshTokenSync().execute().body();

            if (apiResult != null) {
                if (apiResult.getCode() == 0) {
                    if (apiResult.getData() != null) {
                        authModel = apiResult.getData();
                        refreshTokenTime = System.currentTimeMillis();
                        TokenManager.getInstance().setAuthModel(authModel);
                    }
                } else {
                    notifyLoginExit(apiResult);
                }
            }
        }


        return authModel;
    }

    /**
     * Passes the result's message through DateTimeUtils.utc2BeiJingTime, logs the value and posts
     * it on RxBus under "loginout". It then cancels every queued and running call on the shared
     * OkHttp client and clears the stored auth, in that order.
     */
    private void notifyLoginExit(ApiResult apiResult) {
        final String time = DateTimeUtils.utc2BeiJingTime(apiResult.getMsg());
        Logc.printLog("notifyLoginExit ################## " + time, false);
        RxBus.getInstance().post("loginout", time);

        OkHttpManager.getClient()
              .dispatcher()
              .cancelAll();
        TokenManager.getInstance()
              .clearAuth();
    }

    /**
     * 从url还原参数
     */
    private FormBody getRequestParams(String encodedQuery) {
        // Returns null for a null query. Example: "appId=1&timestamp=5&x" gives appId=1 and
        // timestamp set to the current value. Both "x" and "x=" are skipped, because split drops
        // trailing empty strings and leaves one element.
        FormBody body = null;
        if (encodedQuery != null) {
            String[] paramsArray = encodedQuery.split("&");
            if (paramsArray != null) {
                Map<String, String> params = new TreeMap<>();
                FormBody.Builder builder = new FormBody.Builder();
                for (String p : paramsArray) {
                    String[] kv = p.split("=");
                    if (kv.length >= 2) {
                        if (kv[0] != null && kv[0].equals("timestamp")) {
                            // timestamp and accessToken take current TokenManager values, as they
                            // do in the form-body paths.
                            kv[1] = String.valueOf(TokenManager.getInstance().getTimestamp());
                        } else if (kv[0] != null && kv[0].equals("accessToken")) {
                            kv[1] = TokenManager.getInstance().getAuthModel() == null ? "" :
                                  TokenManager.getInstance().getAuthModel().getAccessToken();
                        }
                        params.put(kv[0], kv[1]);
                        // addEncoded keeps each value in its URL encoding, which the callers rely
                        // on when they decode entries later.
                        builder.addEncoded(kv[0], kv[1]);
                    }
                }
                body = builder.build();
            }
        }
        return body;
    }

    /**
     * Entries with an empty key are skipped. timestamp and accessToken take current values, and
     * all values are URL-decoded. The result is joined without re-encoding, as in
     * "appId=1&timestamp=5".
     */
    private String packageParams(FormBody formBody) {
        // Names and values alternate in this list: an even index holds a name, and the next index
        // holds its value.
        List<String> namesAndValues = new ArrayList<>();
        for (int i = 0; i < formBody.size(); i++) {
            String key = formBody.encodedName(i);
            String value = formBody.encodedValue(i);

            if (!TextUtils.isEmpty(key)) {
                namesAndValues.add(key);

                if (key.equals("timestamp")) {
                    value = String.valueOf(TokenManager.getInstance().getTimestamp());
                } else if (key.equals("accessToken")) {
                    if (TokenManager.getInstance().getAuthModel() == null) {
                        value = "";

                    } else {
                        value = TokenManager.getInstance().getAuthModel().getAccessToken();
                    }
                }
                try {
                    value = URLDecoder.decode(value, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                namesAndValues.add(value);
            }
        }
        StringBuilder result = new StringBuilder();
        namesAndValuesToQueryString(result, namesAndValues);
        return result.toString();
    }


    /**
     * Joins the alternating list: ["a","1","b","2"] becomes "a=1&b=2". A null value writes the
     * name alone, and the list must have an even length.
     */
    private void namesAndValuesToQueryString(StringBuilder out, List<String> namesAndValues) {
        for (int i = 0, size = namesAndValues.size(); i < size; i += 2) {
            String name = namesAndValues.get(i);

            String value = namesAndValues.get(i + 1);
            if (i > 0) {
                out.append('&');
            }
            out.append(name);
            if (value != null) {
                out.append('=');
                out.append(value);
            }
        }
    }
}
