/*
 * Builds and sends the device-related HTTP requests as RxJava Observables over a Retrofit service
 * from RetrofitManager. Every public method follows one pattern: pick an endpoint path from
 * ApiPaths.Endpoints, collect form values into a HetParamsMerge with flags for HTTPS, signing,
 * access token and timestamp, pass the path and merged params to the matching DeviceApi2 call, and
 * compose the result with an RxSchedulers transformer. The methods share only the apiService
 * field, which getInstance sets on each call, so callers reach the API through getInstance.
 */
package com.calsalio.open.lib.control;

import com.calsalio.basic.base.helper.RxSchedulers;
import com.calsalio.basic.data.api.token.HetParamsMerge;
import com.calsalio.basic.data.http.okhttp.util.OkHttpTag;
import com.calsalio.basic.data.http.retrofit2.RetrofitManager;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.model.DeviceBean;
import com.calsalio.open.lib.model.DeviceAuthUserBean;
import com.calsalio.open.lib.model.DeviceShareUserBean;
import com.calsalio.open.lib.model.DigitalBean;
import com.calsalio.open.lib.utils.ApiPaths;

import java.util.List;

import rx.Observable;

public class DeviceApi {

    /**
     * Shared instance, created once under the class lock by getInstance.
     */
    private static DeviceApi instance;
    /**
     * Retrofit proxy for DeviceApi2; null until initService runs, so every request method depends
     * on getInstance having been called first.
     */
    private DeviceApi2 apiService;

    private void initService() {
        // The OkHttpTag carries this class's fully qualified name, so every request built here
        // goes to RetrofitManager with the same tag.
        apiService = RetrofitManager.getRetrofit(new OkHttpTag(getClass().getName())).create(DeviceApi2.class);
    }

    public static DeviceApi getInstance() {
        // Double-checked creation: the outer test skips locking once the instance exists, and the
        // inner test stops two threads that both passed the outer test from each creating an
        // instance.
        if (instance == null) {
            synchronized (DeviceApi.class) {
                if (instance == null) {
                    instance = new DeviceApi();
                }
            }
        }

        // Runs on every call, not only on creation, so each getInstance call replaces apiService
        // with a newly created service.
        instance.initService();
        return instance;
    }


    // ----------------------  获取设备列表 ----------------------------------------------

    public Observable<List<DeviceBean>> getDeviceList() {
        // Sends no device id; the fixed appType "1" and version "1.1" are the only form values,
        // and the result comes back as a plain List rather than an ApiResult.
        final String url = ApiPaths.Endpoints.deviceBindPath;
        HetParamsMerge paramsMerge = new HetParamsMerge()
                .add("appType", "1")
                .add("version", "1.1")
                .setPath(url)
                .isHttps(true)
                .sign(false)
                .accessToken(true)
                .timeStamp(true);
        // The three methods returning unwrapped results (getDeviceList, getProtocol,
        // getDigitalInfo) compose with _io_main; every ApiResult-returning method composes with
        // io_main.
        return apiService.getDeviceList(url, paramsMerge.getParams())
                .compose(RxSchedulers._io_main());
    }

    // ---------------------------  获取协议清单  -------------------------------------------

    public Observable<String> getProtocol(String productId, String protocolDate, int type) {
        // type goes out as its decimal string, so the 0 passed by DeviceDelegate.loadProtocol
        // becomes "0"; protocolDate there is the locally known date from ProtocolManager.
        final String url = ApiPaths.Endpoints.protocolListPath;
        HetParamsMerge paramsMerge = new HetParamsMerge()
                .add("productId", productId)
                .add("protocolDate", protocolDate)
                .add("appType", "1")
                .add("type", String.valueOf(type))
                .setPath(url)
                .isHttps(true)
                .sign(false)
                .accessToken(true)
                .timeStamp(true);
        return apiService.postDeviceControl(url, paramsMerge.getParams())
                .compose(RxSchedulers._io_main());
    }


    // -------------------------  通过服务器远程控制设备 --------------------------------------------

    public Observable<ApiResult<String>> sendDeviceData(String deviceId, String source, String command) {
        // One of four signed requests here, with sendOfflineData, unshareDevice and unbindUser;
        // command is sent unchanged as the "json" form value.
        final String url = ApiPaths.Endpoints.configSetPath;
        HetParamsMerge paramsMerge = new HetParamsMerge()
                .add("deviceId", deviceId)
                .add("source", source)
                .add("json", command)
                .setPath(url)
                .isHttps(true)
                .sign(true)
                .accessToken(true)
                .timeStamp(true);
        return apiService.postDeviceSetting(url, paramsMerge.getParams())
                .compose(RxSchedulers.io_main());
    }

    // ----------------------- 设备无在线时-离线存入数据 -------------------------


    public Observable<ApiResult<String>> sendOfflineData(String deviceId, String source, String command) {
        // Same endpoint, fields and signing as sendDeviceData plus isOfflineSend "0"; that extra
        // value is the only difference between the two requests.
        final String url = ApiPaths.Endpoints.configSetPath;
        HetParamsMerge paramsMerge = new HetParamsMerge()
                .add("deviceId", deviceId)
                .add("source", source)
                .add("json", command)
                .add("isOfflineSend", "0")
                .setPath(url)
                .isHttps(true)
                .sign(true)
                .accessToken(true)
                .timeStamp(true);
        return apiService.postDeviceSetting(url, paramsMerge.getParams())
                .compose(RxSchedulers.io_main());
    }

    // ----------------------------- 获取设备详情   -------------------------------------

    public Observable<ApiResult<DeviceBean>> getDeviceDetail(String deviceId) {
        // Asks for one device by id, with the same appType "1" as getDeviceList.
        final String url = ApiPaths.Endpoints.deviceInfoPath;
        HetParamsMerge paramsMerge = new HetParamsMerge()
                .add("appType", "1")
                .add("deviceId", deviceId)
                .setPath(url)
                .isHttps(true)
                .sign(false)
                .accessToken(true)
                .timeStamp(true);
        return apiService.getDeviceDetail(url, paramsMerge.getParams())
                .compose(RxSchedulers.io_main());
    }

    // ---------------------- 获取设备在线状态  --------------------

    public Observable<ApiResult<Object>> getOnlineStatus(String deviceId) {
        // Reads configGetPath through getDeviceInfoRaw; the payload stays a raw Object, so the
        // caller must interpret its shape.
        final String url = ApiPaths.Endpoints.configGetPath;
        HetParamsMerge paramsMerge = new HetParamsMerge()
                .add("deviceId", deviceId)
                .setPath(url)
                .isHttps(true)
                .sign(false)
                .accessToken(true)
                .timeStamp(true);
        return apiService.getDeviceInfoRaw(url, paramsMerge.getParams())
                .compose(RxSchedulers.io_main());
    }


    // ---------------------------- 获取设备信息 ---------------------------------------------

    public Observable<ApiResult<Object>> getDeviceSettings(String deviceId) {
        // Reads dataGetPath through getDeviceStatus, again leaving the payload as a raw Object.
        final String url = ApiPaths.Endpoints.dataGetPath;
        HetParamsMerge paramsMerge = new HetParamsMerge()
                .add("deviceId", deviceId)
                .setPath(url)
                .isHttps(true)
                .sign(false)
                .accessToken(true)
                .timeStamp(true);
        return apiService.getDeviceStatus(url, paramsMerge.getParams())
                .compose(RxSchedulers.io_main());
    }

    // ------------------------ 获取设备错误信息 -------------------

    public Observable<ApiResult<Object>> getFirmware(String deviceId) {
        // Requests errorDataGetPath through getDeviceStateData, returning the payload as a raw
        // Object.
        final String url = ApiPaths.Endpoints.errorDataGetPath;
        HetParamsMerge paramsMerge = new HetParamsMerge()
                .add("deviceId", deviceId)
                .setPath(url)
                .isHttps(true)
                .sign(false)
                .accessToken(true)
                .timeStamp(true);
        return apiService.getDeviceStateData(url, paramsMerge.getParams())
                .compose(RxSchedulers.io_main());
    }


    // ----------------------------- 上传设备在线数据  --------------------------

    public Observable<ApiResult<String>> updateDeviceData(String deviceId, String json) {
        // Uploads json unchanged as the "data" form value; unsigned, unlike the configSetPath
        // requests.
        final String url = ApiPaths.Endpoints.dataUploadPath;
        HetParamsMerge paramsMerge = new HetParamsMerge()
                .add("deviceId", deviceId)
                .add("data", json)
                .setPath(url)
                .isHttps(true)
                .sign(false)
                .accessToken(true)
                .timeStamp(true);
        return apiService.postDeviceOnline(url, paramsMerge.getParams())
                .compose(RxSchedulers.io_main());
    }

    // ------------------------ 获取设备授权用户列表 -------------------

    public Observable<ApiResult<List<DeviceAuthUserBean>>> getAuthUsers(String deviceId) {
        // Only deviceId is sent; the reply is decoded into a list of DeviceAuthUserBean.
        final String url = ApiPaths.Endpoints.deviceAuthUsersPath;
        HetParamsMerge paramsMerge = new HetParamsMerge()
                .add("deviceId", deviceId)
                .setPath(url)
                .isHttps(true)
                .sign(false)
                .accessToken(true)
                .timeStamp(true);
        return apiService.postDeviceAuthUsers(url, paramsMerge.getParams())
                .compose(RxSchedulers.io_main());
    }

    // ----------------------- 共享设备 -------------------------

    public Observable<ApiResult<DeviceShareUserBean>> shareDevice(String account, String deviceId) {
        // Sends the target account with the device id to userByAccountPath; the reply is a single
        // DeviceShareUserBean.
        final String url = ApiPaths.Endpoints.userByAccountPath;
        HetParamsMerge paramsMerge = new HetParamsMerge()
                .add("account", account)
                .add("deviceId", deviceId)
                .setPath(url)
                .isHttps(true)
                .sign(false)
                .accessToken(true)
                .timeStamp(true);
        return apiService.postDeviceShareUser(url, paramsMerge.getParams())
                .compose(RxSchedulers.io_main());
    }

    // --------------------- 取消共享设备 --------------------------

    public Observable<ApiResult<String>> unshareDevice(String account, String deviceId) {
        // Same account and deviceId fields as shareDevice, but signed, sent to authInvitePath and
        // routed through postDeviceRemark.
        final String url = ApiPaths.Endpoints.authInvitePath;
        HetParamsMerge paramsMerge = new HetParamsMerge()
                .add("account", account)
                .add("deviceId", deviceId)
                .setPath(url)
                .isHttps(true)
                .sign(true)
                .accessToken(true)
                .timeStamp(true);
        return apiService.postDeviceRemark(url, paramsMerge.getParams())
                .compose(RxSchedulers.io_main());
    }

    // ------------------------ 解除绑定 --------------------------

    public Observable<ApiResult<String>> unbindUser(String userId, String deviceId) {
        // Identifies the user by userId rather than account; signed and sent to authDeletePath
        // through postDeviceCommand.
        final String url = ApiPaths.Endpoints.authDeletePath;
        HetParamsMerge paramsMerge = new HetParamsMerge()
                .add("userId", userId)
                .add("deviceId", deviceId)
                .setPath(url)
                .isHttps(true)
                .sign(true)
                .accessToken(true)
                .timeStamp(true);
        return apiService.postDeviceCommand(url, paramsMerge.getParams())
                .compose(RxSchedulers.io_main());
    }

    /**
     * The only request built with accessToken(false); every other method passes true. The value is
     * looked up by name alone.
     */
    public Observable<DigitalBean> getDigitalInfo(String name) {
        final String url = ApiPaths.Endpoints.paramValuePath;
        HetParamsMerge paramsMerge = new HetParamsMerge()
                .add("name", name)
                .setPath(url)
                .isHttps(true)
                .sign(false)
                .accessToken(false)
                .timeStamp(true);
        return apiService.getDigitalConfig(url, paramsMerge.getParams())
                .compose(RxSchedulers._io_main());
    }


}
