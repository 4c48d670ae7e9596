/*
 * Reads the user's device lists and the product catalog from the cloud. Each call signs its
 * parameters for its path with SignedParams and goes through the Api interface. fetchDeviceList
 * keeps the raw envelope with io_main, while the three typed calls compose with _io_main and hand
 * back the list itself instead of the ApiResult.
 */
package com.calsalio.open.lib.net.service;

import com.calsalio.basic.base.helper.RxSchedulers;
import com.calsalio.basic.data.http.okhttp.util.OkHttpTag;
import com.calsalio.basic.data.http.retrofit2.RetrofitManager;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.model.DeviceBean;
import com.calsalio.open.lib.model.DeviceSubModel;
import com.calsalio.open.lib.model.DeviceTypeModel;
import com.calsalio.open.lib.utils.ApiPaths;

import java.util.List;
import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;
import rx.Observable;

/**
 * The user's bound devices, the device categories and the products of a category. The lists by
 * category fail with ApiException on a non-zero code.
 */
public class DeviceListService {
    private static DeviceListService instance;
    private Api api;

    /**
     * Api adds typed GETs to SignedApi. The {path} placeholder takes whatever path each call
     * passes, so one method serves any path with that answer shape.
     */
    interface Api extends SignedApi {
        @GET("{path}")
        Observable<ApiResult<List<DeviceTypeModel>>> fetchTypes(@Path("path") String path, @QueryMap Map<String, String> params);

        @GET("{path}")
        Observable<ApiResult<List<DeviceBean>>> fetchDevices(@Path("path") String path, @QueryMap Map<String, String> params);

        @GET("{path}")
        Observable<ApiResult<List<DeviceSubModel>>> fetchProducts(@Path("path") String path, @QueryMap Map<String, String> params);
    }

    public static synchronized DeviceListService getInstance() {
        if (instance == null) {
            instance = new DeviceListService();
        }
        // As in the other services, the api is rebuilt on every getInstance call, so it follows
        // RetrofitManager's current Retrofit for this tag.
        instance.api = RetrofitManager.getRetrofit(new OkHttpTag(DeviceListService.class.getName())).create(Api.class);
        return instance;
    }

    public Observable<ApiResult<Object>> fetchDeviceList() {
        String path = ApiPaths.Endpoints.deviceBindPath;
        // Uses the same bound-device path and appType/version pair as fetchDevices, without the
        // category filter, and leaves the answer untyped.
        return api.fetch(path, SignedParams.of(path, "appType", "1", "version", "1.1"))
                .compose(RxSchedulers.<ApiResult<Object>>io_main());
    }

    public Observable<List<DeviceTypeModel>> fetchDeviceTypes() {
        String path = ApiPaths.Endpoints.deviceTypeListPath;
        // Only the path goes to SignedParams.of; this call sends no named parameters of its own.
        return api.fetchTypes(path, SignedParams.of(path)).compose(RxSchedulers.<List<DeviceTypeModel>>_io_main());
    }

    public Observable<List<DeviceBean>> fetchDevices(String deviceType) {
        String path = ApiPaths.Endpoints.deviceBindPath;
        return api.fetchDevices(path, SignedParams.of(path, "appType", "1", "version", "1.1", "deviceTypeId", deviceType))
                .compose(RxSchedulers.<List<DeviceBean>>_io_main());
    }

    public Observable<List<DeviceSubModel>> fetchSubDevices(String subCode) {
        String path = ApiPaths.Endpoints.productListPath;
        // The category id arrives as subCode and is sent as deviceTypeId.
        return api.fetchProducts(path, SignedParams.of(path, "deviceTypeId", subCode))
                .compose(RxSchedulers.<List<DeviceSubModel>>_io_main());
    }
}
