/*
 * Inspects every response for an `errorCode` field and reacts to it. It first buffers the body and
 * reads a copy, so the caller can still read the original stream. On 42001 it fetches a new Wx
 * token synchronously through `ThirdLoginApi.refreshWxTokenCall` and saves it in `WxAuthStore`. It
 * then resends the request once with `access_token` replaced, rewriting either the GET query or
 * the form body. On 42002 it posts a logout event and cancels the shared client's calls; any other
 * code unequal to `ErrorCode.SUCCESS` becomes a `ResultException`.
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
public class SinaAuthInterceptor implements Interceptor {
    /**
     * Fallback used both when the body has no Content-Type and when its Content-Type names no
     * charset.
     */
    private static final Charset utf8Charset = Charset.forName("UTF-8");

    /**
     * Every response passes through handleResponse, which replaces it with the retried one after a
     * token refresh; otherwise the caller gets the original, or a ResultException for any other
     * non-zero errorCode.
     */
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {

        return handleResponse(chain);
    }

    /**
     * Runs the refresh call synchronously on the interceptor's thread. Retrofit's `body()` is null
     * for an unsuccessful response, so a failed refresh returns null and leaves the stored model
     * untouched.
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
     * Uses the already-encoded names and values because the result goes to `encodedQuery`, which
     * would otherwise encode them twice. Pairs with an empty name are dropped; for example,
     * access_token=T and x=1 give "access_token=T&x=1".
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
     * Expects a flat list alternating name, value, so its size must be even. An '&' is written
     * only before the second and later pairs, and a null value writes the name without '='.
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
     * The switch runs only when the body parses as a JSON object containing `errorCode`. If
     * `errorMsg` is missing, `getString` throws, the catch skips the switch, and the response is
     * returned untouched. Empty bodies and non-JSON bodies are also returned untouched.
     */
    private Response handleResponse(Interceptor.Chain chain) throws IOException {
        int errorCode = -1;
        String errorName = "";
        Request request = chain.request();
        Response response = chain.proceed(request);

        //读取响应体的副本，原始流留给后续解析
        ResponseBody backup = response.body();
        BufferedSource source = backup.source();
        // Pulls the whole body into the source's buffer; `request` returns false at end of stream
        // rather than failing.
        source.request(Long.MAX_VALUE); // Buffer the entire body.
        Buffer buffer = source.buffer();
        Charset charset = utf8Charset;
        MediaType contentType = backup.contentType();
        if (contentType != null) {
            charset = contentType.charset(utf8Charset);
        }
        // Reads from a clone, so the bytes stay in the source buffer for whoever consumes the
        // response body later.
        String content = buffer.clone().readString(charset);
        Logc.print("SinaInterceptor:" + content);
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject jsonObjRet = new JSONObject(content);
                if (jsonObjRet.has("errorCode")) {
                    errorCode = jsonObjRet.getInt("errorCode");
                    errorName = jsonObjRet.getString("errorMsg");

                    switch (errorCode) {
                        case 42001:
                            WXAuthModel token = refreshAndSaveToken();
                            // If the refresh yields no token, the original 42001 response is
                            // returned open and unchanged.
                            if (token != null) {
                                //使用refresh_token来请求
                                response.close();
                                response = retryWithRefreshToken(chain, request);
                            }
                            break;
                        case 42002://强制下线
                            // The 42002 response itself is still returned to the caller after the
                            // logout broadcast.
                            logout(errorCode, errorName);
                            break;
                        default:
                            // Example: errorCode 1001 closes the response and throws, so the
                            // caller never sees the body. A code equal to `ErrorCode.SUCCESS`
                            // falls through and returns the response.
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
     * Must run after `refreshAndSaveToken`, because it reads the freshly saved token back from
     * `WxAuthStore`.
     */
    private Response retryWithRefreshToken(Interceptor.Chain chain, Request request) throws IOException {
        return retryRequest(chain, request, "access_token", WxAuthStore.getInstance().getAuthModel().getAccess_token());
    }

    /**
     * A non-GET request with no body, or a GET without a query, is resent unchanged. Otherwise
     * every pair named `key` gets `value` while order and the other pairs are kept; for example,
     * `access_token=OLD&x=1` becomes `access_token=NEW&x=1`.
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
        // GET rebuilds the whole query string from the new pairs. Any other method is resent with
        // `post()`, which makes the retried request a POST.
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
     * Splits on '&' and then on the first '='. Pairs with no '=' or an empty value are dropped;
     * for example, "a=1&b=&c" yields only a=1.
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
        // Broadcasts the server message under "loginout", then cancels every queued and running
        // call on the shared client.
        RxManage.getInstance().post("loginout", msg);
        OkHttpManager.getClient().dispatcher().cancelAll();//取消所有任务
    }
}
