/*
 * Declares the Retrofit endpoints that BindApi calls. Each method takes the request path as the
 * {path} placeholder, so the caller chooses the server path. GET methods send the parameter map as
 * a query string through @QueryMap, while POST methods are form-encoded and send it as body fields
 * through @FieldMap. Every response comes wrapped in ApiResult, which BindApi either unwraps or
 * passes on.
 */
package com.calsalio.bind.logic.api;

import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.model.DeviceBean;
import com.calsalio.bind.logic.bean.BindSucessBean;
import com.calsalio.bind.logic.bean.ParamValueBean;
import com.calsalio.bind.logic.bean.RouterBean;
import com.calsalio.bind.logic.bean.ServerInfoBean;
import com.calsalio.bind.logic.bean.UserInfoBean;
import com.calsalio.bind.logic.bean.device.DeviceAllDataBean;
import com.calsalio.bind.logic.bean.device.DeviceHotProductBean;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;

import java.util.List;
import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import rx.Observable;

/**
 * Describe:模块相关Api
 */

public interface BindApiService {

    /**
     * Read by BindApi.queryServerInfo, which returns only the ServerInfoBean payload.
     */
    @GET("{path}")
    Observable<ApiResult<ServerInfoBean>> getServerInfo(@Path("path")String path,@QueryMap Map<String, String> params);

    /**
     * postBind and postBindCode have the same shape; BindApi picks postBindCode only for bind
     * requests whose productId is 0.
     */
    @FormUrlEncoded
    @POST("{path}")
    Observable<ApiResult<BindSucessBean>> postBind(@Path("path")String path,@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("{path}")
    Observable<ApiResult<BindSucessBean>> postBindCode(@Path("path")String path,@FieldMap Map<String, String> params);

    /**
     * Serves three BindApi calls, all on the same path with deviceId and version "1.1".
     */
    @GET("{path}")
    Observable<ApiResult<DeviceBean>> getDeviceBean(@Path("path")String path,@QueryMap Map<String, String> params);

    @GET("{path}")
    Observable<ApiResult<DeviceAllDataBean>> getDeviceAllData(@Path("path")String path,@QueryMap Map<String, String> params);

    @GET("{path}")
    Observable<ApiResult<List<DeviceHotProductBean>>> getHotProducts(@Path("path")String path,@QueryMap Map<String, String> params);

    /**
     * The Integer payload is what BindApi.queryBindStatus returns after unwrapping.
     */
    @GET("{path}")
    Observable<ApiResult<Integer>> getDeviceStatus(@Path("path")String path,@QueryMap Map<String, String> params);

    @GET("{path}")
    Observable<ApiResult<ParamValueBean>> getParamValue(@Path("path")String path,@QueryMap Map<String, String> params);

    @GET("{path}")
    Observable<ApiResult<DeviceProductBean>> getProductInfo(@Path("path")String path,@QueryMap Map<String, String> params);

    /**
     * The payload is a raw Map, so its keys and value types are not checked at compile time.
     */
    @GET("{path}")
    Observable<ApiResult<Map>> getDeviceMap(@Path("path")String path,@QueryMap Map<String, String> params);

    /**
     * Raw ApiResult, so the firmware update call gives the caller no typed payload.
     */
    @GET("{path}")
    Observable<ApiResult> getFirmwareUpdate(@Path("path")String path,@QueryMap Map<String, String> params);

    /**
     * The router lookup is a form POST, unlike the other read calls, which are GETs.
     */
    @FormUrlEncoded
    @POST("{path}")
    Observable<ApiResult<RouterBean>> postRouter(@Path("path")String path,@FieldMap Map<String, String> params);


    @GET("{path}")
    Observable<ApiResult<UserInfoBean>> getUserInfo(@Path("path")String path,@QueryMap Map<String, String> params);

}
