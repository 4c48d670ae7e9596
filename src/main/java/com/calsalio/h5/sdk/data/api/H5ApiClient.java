package com.calsalio.h5.sdk.data.api;

import android.text.TextUtils;

import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.model.DeviceBean;
import com.calsalio.open.lib.net.proxy.ProxyHttpApi;
import com.calsalio.open.lib.utils.ApiPaths;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;

import rx.Observable;

/**
 * The cloud calls of H5 pages, over the SDK's HTTP proxy (ProxyHttpApi).
 */
public class H5ApiClient {

    private static final H5ApiClient INSTANCE = new H5ApiClient();

    private H5ApiClient() {
    }

    public static H5ApiClient getInstance() {
        return INSTANCE;
    }

    /**
     * A signed POST of the page's JSON params to api on host (the cloud host when empty); the answer
     * is the body as text. Null when the page names no api.
     */
    public Observable<String> proxyHttpWithHet(String host, String api, String params) {
        if (TextUtils.isEmpty(api)) {
            return null;
        }
        String url = TextUtils.isEmpty(host) ? api : host.replaceAll("/+$", "") + api;
        return ProxyHttpApi.getInstance().request(url, ProxyHttpApi.getInstance().signed(api, ProxyHttpApi.parse(params), true), "POST");
    }

    public Observable<ApiResult> relProxyHttp(String api, String data, String type, String sign) {
        return ProxyHttpApi.getInstance().relProxyRequest(api, data, type, sign);
    }

    /**
     * The page's request to an absolute URL; the answer is the body as text.
     */
    public Observable<String> absProxyHttp(String api, String data, String type) {
        return ProxyHttpApi.getInstance().request(api, ProxyHttpApi.parse(data), type);
    }

    /**
     * The device as the cloud knows it; a non-zero code fails with ApiException.
     */
    public Observable<DeviceBean> getDeviceInfo(String deviceId) {
        String path = ApiPaths.Endpoints.deviceInfoPath;
        return ProxyHttpApi.getInstance().requestData(path, ProxyHttpApi.getInstance().signed(path,
                Collections.singletonMap("deviceId", deviceId), true), "GET", new TypeToken<ApiResult<DeviceBean>>() {
                }.getType());
    }
}
