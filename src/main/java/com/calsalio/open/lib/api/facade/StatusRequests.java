/*
 * Both entry points build a sorted parameter map: a deviceId, or a productId with protocolDate.
 * post then adds appType "1" and the protocol type and posts the map to the protocol list path
 * through CommonApiService. A reply with code 0 becomes onSuccess with the data as text. Any other
 * code, or an error on the request, becomes onFailure.
 */
package com.calsalio.open.lib.api.facade;

import com.calsalio.basic.data.http.retrofit2.exception.ApiException;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.open.lib.callback.ResultListener;
import com.calsalio.open.lib.net.service.CommonApiService;
import com.calsalio.open.lib.utils.ApiPaths;

import java.util.TreeMap;

import rx.functions.Action1;

/**
 * The protocol of a product, or of a device's product, for the protocolDate the app holds and a
 * protocol type. The listener gets the protocol text as the cloud sends it, or onFailure(code, msg).
 */
public class StatusRequests {

    public static void postStatus(ResultListener listener, String deviceId, String type) {
        TreeMap<String, String> map = new TreeMap<>();
        map.put("deviceId", deviceId);
        post(map, type, listener);
    }

    public static void postNamedStatus(ResultListener listener, String productId, String protocolDate, String type) {
        TreeMap<String, String> map = new TreeMap<>();
        map.put("productId", productId);
        map.put("protocolDate", protocolDate);
        post(map, type, listener);
    }

    private static void post(TreeMap<String, String> map, String type, final ResultListener listener) {
        // The shared fields are added after the caller's own; a TreeMap orders keys by name, so
        // the order of the put calls does not affect the request.
        map.put("appType", "1");
        map.put("type", type);
        CommonApiService.getInstance().postData(ApiPaths.Endpoints.protocolListPath, map)
                .subscribe(new Action1<ApiResult<Object>>() {
                    @Override
                    public void call(ApiResult<Object> result) {
                        Object data = result.getData();
                        // A non-zero code is a failure even when data is present.
                        if (result.getCode() != 0) {
                            listener.onFailure(result.getCode(), result.getMsg());
                        } else {
                            // String data is passed through as it is and null stays null; any
                            // other object, such as a map, is serialised to JSON.
                            listener.onSuccess(0, data == null || data instanceof String ? (String) data : GsonUtil.getInstance().toJson(data));
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Only ApiException carries the cloud's code; every other throwable, such
                        // as a network error, reports -1 with its message.
                        listener.onFailure(throwable instanceof ApiException ? ((ApiException) throwable).getCode() : -1, throwable.getMessage());
                    }
                });
    }
}
