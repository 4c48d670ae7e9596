/*
 * Declares the device HTTP endpoints as a Retrofit interface. Every method takes the relative URL
 * at call time through the "path" parameter, which replaces the "{path}" template, so one
 * interface serves whichever endpoints the caller supplies. GET methods send the map as query
 * parameters. POST methods are form-url-encoded and send the map as form fields. Each call returns
 * an RxJava Observable of ApiResult wrapping the typed payload. No request is sent until something
 * subscribes to that Observable.
 */
package com.calsalio.open.lib.control;

import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.model.DeviceBean;
import com.calsalio.open.lib.model.DeviceAuthUserBean;
import com.calsalio.open.lib.model.DeviceShareUserBean;
import com.calsalio.open.lib.model.DigitalBean;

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
 * Methods that return ApiResult of Object leave the payload untyped, so callers must cast or
 * re-serialize the data themselves.
 */
public interface DeviceApi2 {

    /**
     * 获取设备列表
     */
    @GET("{path}")
    Observable<ApiResult<List<DeviceBean>>> getDeviceList(@Path("path") String path, @QueryMap Map<String,String> map);

    /**
     * 设备上报数据接口
     */
    @FormUrlEncoded
    @POST("{path}")
    Observable<ApiResult<String>> postDeviceControl(@Path("path") String path, @FieldMap Map<String,String> map);

    /**
     * 上报设备的配置
     */
    @FormUrlEncoded
    @POST("{path}")
    Observable<ApiResult<String>> postDeviceSetting(@Path("path") String path, @FieldMap Map<String,String> params);

    /**
     * 获取设备信息原始数据接口
     */
    @GET("{path}")
    Observable<ApiResult<Object>> getDeviceInfoRaw(@Path("path") String path, @QueryMap Map<String, String> map);


    /**
     * 获取设备
     */
    @GET("{path}")
    Observable<ApiResult<DeviceBean>> getDeviceDetail(@Path("path") String path, @QueryMap Map<String, String> map);

    /**
     * 获取设备最新一次状态数据
     */
    @GET("{path}")
    Observable<ApiResult<Object>> getDeviceStatus(@Path("path") String path, @QueryMap Map<String, String> map);


    /**
     * 获取设备上下线DIY数据
     */
    @GET("{path}")
    Observable<ApiResult<Object>> getDeviceStateData(@Path("path") String path, @QueryMap Map<String, String> map);


    /**
     * 上报设备的上下线
     */
    @FormUrlEncoded
    @POST("{path}")
    Observable<ApiResult<String>> postDeviceOnline(@Path("path") String path, @FieldMap Map<String,String> params);

    /**
     * 获取授权用户列表
     */
    @FormUrlEncoded
    @POST("{path}")
    Observable<ApiResult<List<DeviceAuthUserBean>>> postDeviceAuthUsers(@Path("path") String path, @FieldMap Map<String,String> params);

    /**
     * 上报设备备注
     */
    @FormUrlEncoded
    @POST("{path}")
    Observable<ApiResult<String>> postDeviceRemark(@Path("path") String path, @FieldMap Map<String,String> params);


    /**
     * 设备用户共享
     */
    @FormUrlEncoded
    @POST("{path}")
    Observable<ApiResult<DeviceShareUserBean>> postDeviceShareUser(@Path("path") String path, @FieldMap Map<String,String> params);

    /**
     * 公共下发指令接口
     */
    @FormUrlEncoded
    @POST("{path}")
    Observable<ApiResult<String>> postDeviceCommand(@Path("path") String path, @FieldMap Map<String,String> params);


    /**
     * Reads a product's digital configuration as a single DigitalBean; the query map carries
     * whatever identifiers the chosen path expects.
     */
    @GET("{path}")
    Observable<ApiResult<DigitalBean>> getDigitalConfig(@Path("path") String path, @QueryMap Map<String, String> map);


}
