/*
 * Issues the per-device cloud calls. fetchDeviceInfo reads through api.fetch. The three changes go
 * through post, which signs the name/value pairs for the path and sends them with the shared
 * SignedApi. Each call is composed with io_main and returns the raw ApiResult<Object>.
 */
package com.calsalio.open.lib.net.service;

import com.calsalio.basic.base.helper.RxSchedulers;
import com.calsalio.basic.data.http.okhttp.util.OkHttpTag;
import com.calsalio.basic.data.http.retrofit2.RetrofitManager;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.open.lib.utils.ApiPaths;

import rx.Observable;

/**
 * One device of the user: its info, its name and room, unbinding it (way "offline" drops the
 * user's own device, "owner" a device shared with the user) and binding it to a user.
 */
public class DeviceManageService {
    private static DeviceManageService instance;
    private SignedApi api;

    public static synchronized DeviceManageService getInstance() {
        if (instance == null) {
            instance = new DeviceManageService();
        }
        // Rebuilt on each getInstance call, so the api follows RetrofitManager's current Retrofit
        // for this tag.
        instance.api = RetrofitManager.getRetrofit(new OkHttpTag(DeviceManageService.class.getName())).create(SignedApi.class);
        return instance;
    }

    public Observable<ApiResult<Object>> fetchDeviceInfo(String deviceId) {
        String path = ApiPaths.Endpoints.deviceInfoPath;
        // Only this read sends appType "1"; the changes below send nothing beyond their own pairs.
        return api.fetch(path, SignedParams.of(path, "appType", "1", "deviceId", deviceId))
                .compose(RxSchedulers.<ApiResult<Object>>io_main());
    }

    public Observable<ApiResult<Object>> modifyDevice(String deviceId, String deviceName, String roomId) {
        // All three values are sent as given; a null name or roomId is passed to SignedParams.of
        // as is.
        return post(ApiPaths.Endpoints.deviceUpdatePath, "deviceId", deviceId, "deviceName", deviceName, "roomId", roomId);
    }

    public Observable<ApiResult<Object>> unbind(String deviceId, String way) {
        return post(ApiPaths.Endpoints.deviceUnbindPath, "deviceId", deviceId, "way", way);
    }

    public Observable<ApiResult<Object>> bind(String deviceId, String userId) {
        return post(ApiPaths.Endpoints.deviceBindUserPath, "deviceId", deviceId, "userId", userId);
    }

    private Observable<ApiResult<Object>> post(String path, String... pairs) {
        return api.post(path, SignedParams.of(path, pairs)).compose(RxSchedulers.<ApiResult<Object>>io_main());
    }
}
