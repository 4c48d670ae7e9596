/*
 * A lazily created singleton whose getInstance rebuilds its SignedApi on every call, from a
 * Retrofit tagged with the class name. getDeviceInfo signs the path with appType "1", the deviceId
 * and the code. The request is composed to run on the io scheduler and deliver on the main thread.
 */
package com.calsalio.open.lib.api.service;

import com.calsalio.basic.base.helper.RxSchedulers;
import com.calsalio.basic.data.http.okhttp.util.OkHttpTag;
import com.calsalio.basic.data.http.retrofit2.RetrofitManager;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.open.lib.net.service.SignedApi;
import com.calsalio.open.lib.net.service.SignedParams;
import com.calsalio.open.lib.utils.ApiPaths;

import rx.Observable;

/**
 * One detail of a device, named by its code (a field of the device, as "deviceName").
 */
public class DeviceInfoService {
    private static DeviceInfoService instance;
    private SignedApi api;

    public static synchronized DeviceInfoService getInstance() {
        if (instance == null) {
            instance = new DeviceInfoService();
        }
        // Runs on every call, not only the first, so api is replaced each time getInstance is
        // used.
        instance.api = RetrofitManager.getRetrofit(new OkHttpTag(DeviceInfoService.class.getName())).create(SignedApi.class);
        return instance;
    }

    public Observable<ApiResult<Object>> getDeviceInfo(String deviceId, String code) {
        String path = ApiPaths.Endpoints.deviceInfoPath;
        // SignedParams.of takes the path first and then key and value pairs in turn, so the path
        // is part of what is signed.
        return api.fetch(path, SignedParams.of(path, "appType", "1", "deviceId", deviceId, "code", code))
                .compose(RxSchedulers.<ApiResult<Object>>io_main());
    }
}
