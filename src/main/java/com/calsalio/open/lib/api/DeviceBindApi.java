package com.calsalio.open.lib.api;

import com.calsalio.basic.model.ApiResult;

import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;
import rx.Observable;

/**
 * Binds a device by its mac or imei; data is the bound device's {deviceId, userKey}.
 */
public interface DeviceBindApi {

    @FormUrlEncoded
    @POST("{path}")
    Observable<ApiResult<Object>> bindDevice(@Path("path") String path, @FieldMap Map<String, String> params);
}
