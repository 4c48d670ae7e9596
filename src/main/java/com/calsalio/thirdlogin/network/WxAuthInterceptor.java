/*
 * Checks every response for an `errorCode` field without consuming its body, by reading a cloned
 * copy of the fully buffered bytes. Code 42001 triggers a synchronous refresh through
 * `ThirdLoginApi.refreshWxTokenCall`; the new model is saved in `WxAuthStore` and the request is
 * resent once with its `access_token` swapped. Code 42002 broadcasts a logout and cancels the
 * shared client's calls. Any other code unequal to `ErrorCode.SUCCESS` closes the response and
 * throws `ResultException`. Responses that are empty, not JSON, or lack `errorCode` pass through
 * as they are.
 */
package com.calsalio.thirdlogin.network;

import android.text.TextUtils;

import com.calsalio.basic.base.RxManage;
import com.calsalio.basic.data.http.okhttp.OkHttpManager;
import com.calsalio.log.Logc;
import com.calsalio.thirdlogin.config.ErrorCode;
import com.calsalio.thirdlogin.http.WxAuthStore;
import com.calsalio.thirdlogin.model.WXAuthModel;
import com.calsalio.thirdlogin.model.exception.ResultException;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通用接口拦截器
 */
public class WxAuthInterceptor implements Interceptor {
    /**
     * Used when the response has no Content-Type or its Content-Type gives no charset.
     */
    private static final Charset utf8Charset = Charset.forName("UTF-8");

    /**
     * All handling is in handleResponse. The returned response is the retried one after a token
     * refresh, else the original one; any other non-zero errorCode is raised as a ResultException.
     */
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {

        return handleResponse(chain);
    }

    /**
     * Retrofit's `body()` is null for an unsuccessful response, so in that case nothing is saved
     * and null is returned.
     */
    private WXAuthModel refreshAndSaveToken() throws IOException {
        //用refresh_token来刷新令牌
        retrofit2.Response<WXAuthModel> response = ThirdLoginApi.getInstance().refreshWxTokenCall("", null).execute();
        WXAuthModel result = response.body();
        //将新的令牌存储到本地
        if (result != null) {
            WxAuthStore.getInstance().saveAuthModel(result);
        }
        return result;
    }

    /**
     * Keeps the encoded form of each pair, since the string is handed to `encodedQuery` unchanged.
     * Example: access_token=T, x=1 gives "access_token=T&x=1".
     */
    private String buildQueryString(FormBody headers) {
        List<String> nameAndValues = new ArrayList<>();
        for (int i = 0, size = headers.size(); i < size; i++) {
            String name = headers.encodedName(i);
            String value = headers.encodedValue(i);
            if (TextUtils.isEmpty(name)) continue;
            nameAndValues.add(name);
            nameAndValues.add(value);
        }
        StringBuilder result = new StringBuilder();
        appendPairs(result, nameAndValues);
        return result.toString();
    }

    /**
     * Reads the list two entries at a time, so it must hold name, value alternately. A null value
     * emits the bare name.
     */
    private void appendPairs(StringBuilder builder, List<String> pairs) {
        for (int i = 0, t = pairs.size(), size = t; i < size; i += 2) {
            String name = pairs.get(i);
            String value = pairs.get(i + 1);
            if (i > 0) builder.append('&');
            builder.append(name);
            if (value != null) {
                builder.append('=').append(value);
            }
        }
    }

    /**
     * A missing `errorMsg` makes `getString` throw inside the try, so the switch is skipped and
     * the response returns unchanged.
     */
    private Response handleResponse(Interceptor.Chain chain) throws IOException {
        int errorCode = -1;
        String errorName = "";
        Response response = null;
        Request request = chain.request();
        response = chain.proceed(request);

        //读取响应体的副本，原始流留给后续解析
        ResponseBody backup = response.body();
        BufferedSource source = backup.source();
        // Requests the entire body into the buffer; it returns false at end of stream rather than
        // failing.
        source.request(Long.MAX_VALUE); // Buffer the entire body.
        Buffer buffer = source.buffer();
        Charset charset = utf8Charset;
        MediaType contentType = backup.contentType();
        if (contentType != null) {
            charset = contentType.charset(utf8Charset);
        }
        // The clone is consumed, leaving the original buffered bytes readable by the caller.
        String content = buffer.clone().readString(charset);
        Logc.print("WXInterceptor拦截:" + content);
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject jsonObjRet = new JSONObject(content);
                if (jsonObjRet.has("errorCode")) {
                    errorCode = jsonObjRet.getInt("errorCode");
                    errorName = jsonObjRet.getString("errorMsg");

                    switch (errorCode) {
                        case 42001:
                            WXAuthModel token = refreshAndSaveToken();
                            // A null refresh result leaves the original 42001 response open and
                            // returns it as is.
                            if (token != null) {
                                // The first response is released before the chain proceeds again.
                                response.close();
                                response = retryWithRefreshToken(chain, request);
                            }
                            break;
                        case 42002:
                            logout(errorCode, errorName);
                            break;
                        default:
                            // Example: errorCode 40003 closes the body and throws
                            // `ResultException(40003, msg)`. The success code returns the
                            // response.
                            if (errorCode != ErrorCode.SUCCESS) {
                                response.close();
                                throw new ResultException(errorCode, errorName);
                            }
                            break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return response;
    }

    /**
     * Depends on the refresh having saved first, because the new token is read back from
     * `WxAuthStore`.
     */
    private Response retryWithRefreshToken(Interceptor.Chain chain, Request request) throws IOException {
        return retryRequest(chain, request, "access_token", WxAuthStore.getInstance().getAuthModel().getAccess_token());
    }

    /**
     * Returns the original request re-sent when there is nothing to rewrite, that is a non-GET
     * with no body or a GET whose query yields nothing. Matching pairs get the new value, and
     * order is kept.
     */
    private Response retryRequest(Interceptor.Chain chain, Request request, String key, String value) throws IOException {
        String method = request.method();
        FormBody oldFormBody = (FormBody) request.body();
        if (oldFormBody == null) {
            if (method.equalsIgnoreCase("GET") == false) {
                return chain.proceed(request);
            }
            String query = request.url().query();
            oldFormBody = parseQuery(query);
            if (oldFormBody == null) {
                return chain.proceed(request);
            }
        }
        //重新构建表单，替换指定参数的值
        FormBody.Builder newFormBuilder = new FormBody.Builder();

        for (int i = 0, size = oldFormBody.size(); i < size; i++) {
            String itemKey = oldFormBody.name(i);
            String itemValue = oldFormBody.value(i);

            if (!TextUtils.isEmpty(itemKey) && itemKey.equals(key)) {
                itemValue = value;
            }
            newFormBuilder.add(itemKey, itemValue);
        }

        Request reRequest;
        // For GET the rebuilt pairs become the whole query. Other methods are resent through
        // `post()` with the new form.
        if (method.equalsIgnoreCase("GET")) {
            String url = buildQueryString(newFormBuilder.build());
            Logc.printLog("hetThirdLogin.OnError:reRequest", false);
            HttpUrl requestUrl = request.url().newBuilder()
                    .encodedQuery(url)
                    .build();
            reRequest = request.newBuilder()
                    .url(requestUrl)
                    .get()//GET 请求必须删除requestBody
                    .build();
        } else {
            reRequest = request.newBuilder()
                    .post(newFormBuilder.build())
                    .build();
        }

        //重试请求一次
        Response retryResponse = chain.proceed(reRequest);
        return retryResponse;
    }

    /**
     * Pairs without '=' or with an empty value are skipped; for example, "a=1&b=&c" keeps only
     * a=1.
     */
    private FormBody parseQuery(String query) {
        if (query == null) return null;
        String[] params = query.split("&");
        if (params == null) return null;
        Map param = new TreeMap();
        FormBody.Builder builder = new FormBody.Builder();
        for (String param1 : params) {
            String[] p = param1.split("=", 2);
            if (p.length >= 2 && !TextUtils.isEmpty(p[1])) {
                param.put(p[0], p[1]);
                builder.add(p[0], p[1]);
            }
        }
        return builder.build();
    }


    //退出登录
    private void logout(int loginOut, String msg) {
        // Other subscribers receive the server message under "loginout", and every call on the
        // shared client is cancelled, including queued ones.
        RxManage.getInstance().post("loginout", msg);
        OkHttpManager.getClient().dispatcher().cancelAll();//取消所有任务
    }
}
