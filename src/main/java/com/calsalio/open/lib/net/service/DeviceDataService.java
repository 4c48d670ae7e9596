/*
 * Wraps a device's cloud endpoints as Rx calls. Each public method names a path from
 * ApiPaths.Endpoints and its parameters, and ends in fetch or post. Those two sign the parameters
 * with SignedParams for that path, call the shared SignedApi and compose with io_main. Results
 * stay as the raw ApiResult<Object> envelope, so the data is not typed here.
 */
package com.calsalio.open.lib.net.service;

import com.calsalio.basic.base.helper.RxSchedulers;
import com.calsalio.basic.data.http.okhttp.util.OkHttpTag;
import com.calsalio.basic.data.http.retrofit2.RetrofitManager;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.open.lib.utils.ApiPaths;

import rx.Observable;

/**
 * A device's data records: their summary, the latest record, the whole history and the records of
 * one day ("yyyy-MM-dd"); its config, run and error data; and its control through the cloud: config
 * (JSON) to set, a command, a value.
 */
public class DeviceDataService {
    private static DeviceDataService instance;
    private SignedApi api;

    public static synchronized DeviceDataService getInstance() {
        if (instance == null) {
            instance = new DeviceDataService();
        }
        // The api is rebuilt on every getInstance call, even for an existing instance, so each
        // caller gets a service from whatever Retrofit RetrofitManager returns for this tag at
        // that time. The lock keeps two first calls from making two instances.
        instance.api = RetrofitManager.getRetrofit(new OkHttpTag(DeviceDataService.class.getName())).create(SignedApi.class);
        return instance;
    }

    public Observable<ApiResult<Object>> fetchRecordSummary(String deviceId) {
        return fetch(ApiPaths.Endpoints.recordSummaryPath, "deviceId", deviceId);
    }

    public Observable<ApiResult<Object>> fetchRecordDetail(String deviceId) {
        return fetch(ApiPaths.Endpoints.recordDetailPath, "deviceId", deviceId);
    }

    public Observable<ApiResult<Object>> fetchRecordHistory(String deviceId) {
        return fetch(ApiPaths.Endpoints.recordHistoryPath, "deviceId", deviceId);
    }

    /**
     * The date is sent as given, with no format check here.
     */
    public Observable<ApiResult<Object>> fetchRecordRange(String deviceId, String date) {
        return fetch(ApiPaths.Endpoints.recordRangePath, "deviceId", deviceId, "date", date);
    }

    public Observable<ApiResult<Object>> getConfigData(String deviceId) {
        return fetch(ApiPaths.Endpoints.configGetPath, "deviceId", deviceId);
    }

    public Observable<ApiResult<Object>> getRunData(String deviceId) {
        return fetch(ApiPaths.Endpoints.dataGetPath, "deviceId", deviceId);
    }

    public Observable<ApiResult<Object>> getErrorData(String deviceId) {
        return fetch(ApiPaths.Endpoints.errorDataGetPath, "deviceId", deviceId);
    }

    /**
     * source is always sent as "4"; sendDeviceData reaches the same path through this method.
     */
    public Observable<ApiResult<Object>> controlDevice(String deviceId, String json) {
        return post(ApiPaths.Endpoints.configSetPath, "deviceId", deviceId, "json", json, "source", "4");
    }

    public Observable<ApiResult<Object>> sendDeviceData(String deviceId, String json) {
        return controlDevice(deviceId, json);
    }

    public Observable<ApiResult<Object>> remoteControl(String deviceId, String commandCode) {
        return post(ApiPaths.Endpoints.controlCommandPath, "deviceId", deviceId, "commandCode", commandCode);
    }

    public Observable<ApiResult<Object>> controlWithValue(String deviceId, String code, int value) {
        // The int goes out as decimal text: 25 is sent as "25".
        return post(ApiPaths.Endpoints.controlValuePath, "deviceId", deviceId, "code", code, "value", String.valueOf(value));
    }

    /**
     * Callers pass names and values alternately, as in ("deviceId", id, "commandCode", code). The
     * array goes to SignedParams.of together with the path, so the parameters are signed for that
     * path.
     */
    private Observable<ApiResult<Object>> post(String path, String... pairs) {
        return api.post(path, SignedParams.of(path, pairs)).compose(RxSchedulers.<ApiResult<Object>>io_main());
    }

    private Observable<ApiResult<Object>> fetch(String path, String... pairs) {
        return api.fetch(path, SignedParams.of(path, pairs)).compose(RxSchedulers.<ApiResult<Object>>io_main());
    }
}
