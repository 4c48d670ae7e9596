package com.calsalio.open.lib.net.proxy;

import android.text.TextUtils;

import com.calsalio.basic.base.helper.RxSchedulers;
import com.calsalio.basic.data.api.token.HetParamsMerge;
import com.calsalio.basic.data.http.okhttp.util.OkHttpTag;
import com.calsalio.basic.data.http.retrofit2.RetrofitManager;
import com.calsalio.basic.data.http.retrofit2.exception.ApiException;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.utils.GsonUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;
import rx.Observable;

/**
 * The HTTP proxy of H5 pages: a page names a URL, its parameters as JSON text and the method (GET,
 * otherwise POST), and gets the cloud's answer. A relative URL goes to the cloud host with the
 * app's id, the time, the session's accessToken and, when asked, the sign; an absolute URL gets the
 * page's parameters only. A non-zero code fails with ApiException.
 */
public class ProxyHttpApi {

    private static final ProxyHttpApi INSTANCE = new ProxyHttpApi();

    private ProxyHttpApi() {
    }

    public static ProxyHttpApi getInstance() {
        return INSTANCE;
    }

    public Observable<ApiResult> relProxyRequest(String url, String params, String type, String needSign) {
        if (isAbsolute(url)) {
            return Observable.error(new ApiException(-1, "Not a relative url: " + url));
        }
        return toResult(request(url, signed(url, parse(params), "1".equals(needSign) || "true".equalsIgnoreCase(needSign)), type));
    }

    public Observable<ApiResult> absProxyRequest(String url, String params, String type) {
        return toResult(request(url, parse(params), type));
    }

    /**
     * The parameters of a request to a cloud path: the page's, with appId, timestamp and
     * accessToken, and the sign when needed.
     */
    public Map<String, String> signed(String path, Map<String, String> params, boolean sign) {
        HetParamsMerge merge = new HetParamsMerge().setPath(path).timeStamp(true).accessToken(true).sign(sign);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            merge.add(entry.getKey(), entry.getValue());
        }
        return merge.getParams();
    }

    /**
     * The answer's body as text, delivered on the main thread.
     */
    public Observable<String> request(String url, Map<String, String> params, String type) {
        ProxyService service = RetrofitManager.getRetrofit(new OkHttpTag(getClass().getName())).create(ProxyService.class);
        Observable<String> call = "GET".equalsIgnoreCase(type) ? service.get(url, params) : service.post(url, params);
        return call.compose(RxSchedulers.<String>io_main());
    }

    /**
     * The fields of a JSON object as text; nested values stay JSON.
     */
    public static Map<String, String> parse(String json) {
        Map<String, String> map = new TreeMap<>();
        if (TextUtils.isEmpty(json)) {
            return map;
        }
        JsonElement element = JsonParser.parseString(json);
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                JsonElement value = e.getValue();
                map.put(e.getKey(), value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
        }
        return map;
    }

    /**
     * The data of the answer's envelope, read as resultType (an ApiResult type).
     */
    public <T> Observable<T> requestData(String url, Map<String, String> params, String type, Type resultType) {
        return request(url, params, type).map(text -> ProxyHttpApi.<T>check(text, resultType).getData());
    }

    private static boolean isAbsolute(String url) {
        return url != null && url.trim().matches("(?s)([A-Za-z][A-Za-z0-9+.-]*:|[/\\\\]{2}).*");
    }

    private static Observable<ApiResult> toResult(Observable<String> body) {
        return body.map(text -> check(text, ApiResult.class));
    }

    private static <T> ApiResult<T> check(String text, Type resultType) {
        ApiResult<?> head = GsonUtil.getInstance().getGson().fromJson(text, ApiResult.class);
        if (head == null || head.getCode() != 0) {
            throw new ApiException(head == null ? -1 : head.getCode(), head == null ? text : head.getMsg());
        }
        return GsonUtil.getInstance().getGson().fromJson(text, resultType);
    }

    interface ProxyService {

        @GET
        Observable<String> get(@Url String url, @QueryMap Map<String, String> params);

        @FormUrlEncoded
        @POST
        Observable<String> post(@Url String url, @FieldMap Map<String, String> params);
    }
}
