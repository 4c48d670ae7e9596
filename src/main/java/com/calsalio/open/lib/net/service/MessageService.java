/*
 * Sends the message calls to the cloud: each method signs its pairs through SignedParams for an
 * ApiPaths endpoint and delivers the ApiResult on the main thread. Reading the list and reading a
 * message's device are typed GETs. Deleting, reading and marking read are form POSTs with untyped
 * data, sent through the private post helper. getInstance sets the Retrofit proxy and must come
 * first.
 */
package com.calsalio.open.lib.net.service;

import com.calsalio.basic.base.helper.RxSchedulers;
import com.calsalio.basic.data.http.okhttp.util.OkHttpTag;
import com.calsalio.basic.data.http.retrofit2.RetrofitManager;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.open.lib.model.message.DeviceDetailBean;
import com.calsalio.open.lib.model.message.MessageListByPageBean;
import com.calsalio.open.lib.utils.ApiPaths;

import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;
import rx.Observable;

/**
 * The user's messages: a page of them (pageIndex from 1), deleting or reading one, marking every
 * message of a type read, and the device a message is about.
 */
public class MessageService {
    private static MessageService instance;
    private Api api;

    interface Api extends SignedApi {
        @GET("{path}")
        Observable<ApiResult<MessageListByPageBean>> fetchList(@Path("path") String path, @QueryMap Map<String, String> params);

        @GET("{path}")
        Observable<ApiResult<DeviceDetailBean>> fetchDevice(@Path("path") String path, @QueryMap Map<String, String> params);
    }

    public static synchronized MessageService getInstance() {
        if (instance == null) {
            instance = new MessageService();
        }
        // Each call makes a new proxy for this class's OkHttpTag and stores it in the shared
        // instance.
        instance.api = RetrofitManager.getRetrofit(new OkHttpTag(MessageService.class.getName())).create(Api.class);
        return instance;
    }

    /**
     * The caller's names map to the cloud's: pageNumber becomes pageIndex and pageSize becomes
     * pageRows, so page 2 of 20 sends pageIndex=2&pageRows=20; a null argument is left out.
     */
    public Observable<ApiResult<MessageListByPageBean>> getMessageList(String userId, String pageNumber, String pageSize) {
        String path = ApiPaths.Endpoints.messageListPath;
        return api.fetchList(path, SignedParams.of(path, "userId", userId, "pageIndex", pageNumber, "pageRows", pageSize))
                .compose(RxSchedulers.<ApiResult<MessageListByPageBean>>io_main());
    }

    public Observable<ApiResult<Object>> deleteMessage(String messageId) {
        return post(ApiPaths.Endpoints.messageDeletePath, "messageId", messageId);
    }

    public Observable<ApiResult<Object>> readMessage(String messageId) {
        return post(ApiPaths.Endpoints.messageReadPath, "messageId", messageId);
    }

    /**
     * messageType picks which messages are marked read; no messageId is sent.
     */
    public Observable<ApiResult<Object>> markRead(String messageType) {
        return post(ApiPaths.Endpoints.messageMarkReadPath, "messageType", messageType);
    }

    public Observable<ApiResult<DeviceDetailBean>> getDeviceDetail(String deviceId) {
        String path = ApiPaths.Endpoints.messageDevicePath;
        return api.fetchDevice(path, SignedParams.of(path, "deviceId", deviceId))
                .compose(RxSchedulers.<ApiResult<DeviceDetailBean>>io_main());
    }

    /**
     * pairs alternate name and value, the way SignedParams.of reads them.
     */
    private Observable<ApiResult<Object>> post(String path, String... pairs) {
        return api.post(path, SignedParams.of(path, pairs)).compose(RxSchedulers.<ApiResult<Object>>io_main());
    }
}
