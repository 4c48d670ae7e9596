package com.calsalio.open.lib.net.service;

import com.calsalio.basic.base.helper.RxSchedulers;
import com.calsalio.basic.data.http.okhttp.util.OkHttpTag;
import com.calsalio.basic.data.http.retrofit2.RetrofitManager;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.open.lib.utils.ApiPaths;

import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;
import rx.Observable;

/**
 * A device's data records: their summary, the latest record, the whole history and the records of
 * one day ("yyyy-MM-dd").
 */
public class DeviceDataService {
    private static DeviceDataService instance;
    private Api api;

    interface Api {
        @GET("{path}")
        Observable<ApiResult<Object>> fetch(@Path("path") String path, @QueryMap Map<String, String> params);
    }

    public static synchronized DeviceDataService getInstance() {
        if (instance == null) {
            instance = new DeviceDataService();
        }
        instance.api = RetrofitManager.getRetrofit(new OkHttpTag(DeviceDataService.class.getName())).create(Api.class);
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

    public Observable<ApiResult<Object>> fetchRecordRange(String deviceId, String date) {
        return fetch(ApiPaths.Endpoints.recordRangePath, "deviceId", deviceId, "date", date);
    }

    private Observable<ApiResult<Object>> fetch(String path, String... pairs) {
        return api.fetch(path, SignedParams.of(path, pairs)).compose(RxSchedulers.<ApiResult<Object>>io_main());
    }
}
