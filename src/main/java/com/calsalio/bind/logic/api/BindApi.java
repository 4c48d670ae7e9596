/*
 * Builds the bind module's HTTP requests and returns them as RxJava Observables. Each method takes
 * a path from BindConstant.BindApiPaths and collects form or query parameters in a HetParamsMerge.
 * It sets the path plus the https, sign, access-token and timestamp flags, then passes the
 * resulting map to the Retrofit BindApiService. The return types show that calls composed with
 * RxSchedulers._io_main() yield the bare payload, while those using io_main() keep the ApiResult
 * wrapper. Only the bind and router requests are signed, and only the paramValue lookups go
 * without an access token.
 */
package com.calsalio.bind.logic.api;

import android.text.TextUtils;

import com.calsalio.basic.base.helper.RxSchedulers;
import com.calsalio.basic.data.api.token.HetParamsMerge;
import com.calsalio.basic.data.http.okhttp.util.OkHttpTag;
import com.calsalio.basic.data.http.retrofit2.RetrofitManager;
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
import com.calsalio.bind.logic.constant.BindConstant;
import com.calsalio.bind.logic.constant.BindMode;
import com.calsalio.bind.logic.utils.DebugUtils;

import java.util.List;
import java.util.Map;

import rx.Observable;

/**
 * Describe: 设备绑定相关api
 */

public class BindApi {
    private static BindApi instance = null;
    /**
     * Retrofit proxy for BindApiService; it is null until createService() runs, which
     * getInstance() always does before returning.
     */
    private BindApiService service;

    /**
     * 创建retrofit的service层
     */
    private void createService() {
        // Builds the service from a Retrofit client obtained with an OkHttpTag named after this
        // class.
        service = RetrofitManager.getRetrofit(new OkHttpTag(getClass().getName())).create(BindApiService.class);
    }

    public static BindApi getInstance() {
        if (instance == null) {
            synchronized (BindApi.class) {
                if (instance == null) {
                    instance = new BindApi();
                }
            }
        }
        // Runs on every call, not just the first, so each caller gets a service newly created by
        // Retrofit's create().
        instance.createService();
        return instance;
    }


    public Observable<RouterBean> queryRouter(String mac,String productId){
        String path = BindConstant.BindApiPaths.authDevicePath;
        HetParamsMerge hetParamsMerge = new HetParamsMerge();
        // An empty or null mac or productId is left out rather than sent blank.
        if (!TextUtils.isEmpty(mac)) {
            hetParamsMerge.add("mac", mac);
        }
        if (!TextUtils.isEmpty(productId)) {
            hetParamsMerge.add("productId", productId);
        }
		
        // Signed form POST with access token; _io_main() reduces the service's
        // ApiResult<RouterBean> to the RouterBean.
        return service.postRouter(path, hetParamsMerge.setPath(path).isHttps(true).sign(true).accessToken(true).timeStamp(true).getParams())
                .compose(RxSchedulers._io_main());
    }

    public Observable<UserInfoBean> queryUserInfo() {
        String path = BindConstant.BindApiPaths.userGetPath;

        // Only the path, token and timestamp go into the query, and the request is not signed.
        return service.getUserInfo(path, new HetParamsMerge().setPath(path).isHttps(true).sign(false).accessToken(true).timeStamp(true).getParams())
                .compose(RxSchedulers._io_main());
    }

    public Observable<DeviceAllDataBean> queryDeviceAllData(String deviceId) {
        String path = BindConstant.BindApiPaths.getDeviceTypePath;

        // appType is fixed to "1", and dataVersion carries the version stored locally for this
        // device, or "0" when nothing is stored.
        return service.getDeviceAllData(path, new HetParamsMerge()
                .add("appType", "1")
                .add("dataVersion", getDataVersion(deviceId))
                .setPath(path).isHttps(true).sign(false).accessToken(true).timeStamp(true).getParams())
                .compose(RxSchedulers._io_main());
    }

    /**
     * Only appType "1" is sent; there is no device or version filter.
     */
    public Observable<List<DeviceHotProductBean>> queryHotProducts() {

        String path = BindConstant.BindApiPaths.hotDevicePath;
        return service.getHotProducts(path, new HetParamsMerge()
                .add("appType", "1")
                .setPath(path).isHttps(true).sign(false).accessToken(true).timeStamp(true).getParams())
                .compose(RxSchedulers._io_main());
    }

    /**
     * Looks up the stored DeviceAllDataBean for deviceId and returns "0" when none exists;
     * otherwise it returns the bean's data version as text, so a version of 3 becomes "3".
     */
    private String getDataVersion(String deviceId) {
        DeviceAllDataBean bean = DeviceAllDataBean.getData(deviceId);
        if (bean == null) {
            return "0";
        }
        return String.valueOf(bean.getDataVersion());
    }

    public Observable<ParamValueBean> queryParamValue() {
        String path = BindConstant.BindApiPaths.paramValuePath;

        // name is fixed to "html5" here, while queryParamValueByName sends any name.
        return service.getParamValue(path, new HetParamsMerge()
                .add("name", "html5")
                .setPath(path).isHttps(true).sign(false).accessToken(false).timeStamp(true).getParams())
                .compose(RxSchedulers._io_main());
    }

    public Observable<Integer> queryBindStatus(int productId, String deviceId) {
        String path = BindConstant.BindApiPaths.isBindPath;

        // deviceId is sent under the key macAddress, and productId as its decimal string.
        return service.getDeviceStatus(path, new HetParamsMerge()
                .add("macAddress", deviceId)
                .add("productId", String.valueOf(productId))
                .setPath(path).isHttps(true).sign(false).accessToken(true).timeStamp(true).getParams())
                .compose(RxSchedulers._io_main());
    }

    public Observable<ApiResult<DeviceBean>> queryDeviceInfo(String mac) {
        String path = BindConstant.BindApiPaths.bindStatePath;

        // Same request as queryDeviceBean and queryDeviceDetail, but it keeps the ApiResult
        // wrapper through io_main().
        return service.getDeviceBean(path, new HetParamsMerge().add("deviceId", mac).add("version", "1.1")
                .setPath(path).isHttps(true).sign(false).accessToken(true).timeStamp(true).getParams())
                .compose(RxSchedulers.io_main());

    }

    /**
     * Unwrapped twin of queryDeviceInfo: the same path, the deviceId under the same key and
     * version "1.1".
     */
    public Observable<DeviceBean> queryDeviceDetail(String deviceId) {
        String path = BindConstant.BindApiPaths.bindStatePath;

        return service.getDeviceBean(path, new HetParamsMerge()
                .add("deviceId", deviceId).add("version", "1.1")
                .setPath(path).isHttps(true).sign(false).accessToken(true).timeStamp(true).getParams())
                .compose(RxSchedulers._io_main());
    }

    public Observable<BindSucessBean> bindDevice(final DeviceProductBean bean) {

        String path = BindConstant.BindApiPaths.bindPath;
        // One of three request shapes is chosen from bindMode, mergeComm and productId.
        int mergeComm = bean.getMergeComm();
        Observable<BindSucessBean> observable;
        // NORMAL mode with mergeComm 0 takes this branch whatever the productId. A NORMAL bean
        // with mergeComm 1 and productId 5 reaches the last branch instead, and any bean that
        // misses this test with productId 0 goes to postBindCode.
        if (bean.getBindMode() == BindMode.NORMAL && mergeComm == 0) {

            HetParamsMerge hetParamsMerge = new HetParamsMerge();
            hetParamsMerge.add("productId", String.valueOf(bean.getProductId()));
            hetParamsMerge.add("timeZone", DebugUtils.timezoneOffsetSeconds());

            // An empty or null deviceId is omitted in this branch, whereas the last branch sends
            // it as an empty string.
            if (!TextUtils.isEmpty(bean.getDeviceId())) {
                hetParamsMerge.add("deviceId", bean.getDeviceId());
            }

            hetParamsMerge.add("mac", bean.getDeviceMacAddr())
                    .add("version", "1.1");
            // Only a null bindCode is skipped; an empty string is still sent.
            if (bean.getBindCode() != null) {
                hetParamsMerge.add("bindCode", bean.getBindCode());
            }
            observable = service.postBind(path, hetParamsMerge
                    .setPath(path).isHttps(true).sign(true).accessToken(true).timeStamp(true).getParams())
                    .compose(RxSchedulers._io_main());
        } else if (bean.getProductId() == 0) {

            // Reached when productId is 0. The device is described by bindType, brand, subtype,
            // type and protocol in place of a productId, no deviceId or version is sent, and the
            // request goes through postBindCode.
            HetParamsMerge hetParamsMerge = new HetParamsMerge();
            hetParamsMerge.add("bindType", String.valueOf(bean.getBindType()));
            hetParamsMerge.add("timeZone", DebugUtils.timezoneOffsetSeconds());

            hetParamsMerge.add("mac", bean.getDeviceMacAddr())
                    .add("deviceBrandId", String.valueOf(bean.getBrandId()))
                    .add("deviceSubtypeId", String.valueOf(bean.getDeviceSubtypeId()))
                    .add("deviceTypeId", String.valueOf(bean.getDeviceTypeId()))
                    .add("protocol", String.valueOf(bean.getProtocolVersion()));

            if (bean.getBindCode() != null) {
                hetParamsMerge.add("bindCode", bean.getBindCode());
            }

            hetParamsMerge.setPath(path)
                    .isHttps(true).sign(true).accessToken(true).timeStamp(true).getParams();
            observable = service.postBindCode(path, hetParamsMerge.getParams())
                    .compose(RxSchedulers._io_main());
        } else {

            HetParamsMerge hetParamsMerge = new HetParamsMerge();
            hetParamsMerge.add("productId", String.valueOf(bean.getProductId()));
            hetParamsMerge.add("timeZone", DebugUtils.timezoneOffsetSeconds());
            // deviceId is always present in this branch, blank when the bean has none.
            hetParamsMerge.add("deviceId", TextUtils.isEmpty(bean.getDeviceId())?"":bean.getDeviceId() )
            .add("mac", bean.getDeviceMacAddr())
                    .add("version", "1.1");
            if (bean.getBindCode() != null) {
                hetParamsMerge.add("bindCode", bean.getBindCode());
            }

            observable = service.postBind(path, hetParamsMerge
                    .setPath(path).isHttps(true).sign(true).accessToken(true).timeStamp(true).getParams())
                    .compose(RxSchedulers._io_main());
        }

        return observable;
    }

    public Observable<ServerInfoBean> queryServerInfo() {
        String path = BindConstant.BindApiPaths.bindConfigPath;
        return service.getServerInfo(path,
                new HetParamsMerge().setPath(path).isHttps(true).sign(false).accessToken(true).timeStamp(true).getParams())
                .compose(RxSchedulers._io_main());
    }

    /**
     * The code argument is sent as deviceId and pid is passed as given; unlike bindDevice, no
     * timeZone is added.
     */
    public Observable<ApiResult<BindSucessBean>> bindDeviceByMac(String mac, String pid, String code) {
        String path = BindConstant.BindApiPaths.bindPath;
        return service.postBind(path, new HetParamsMerge().add("mac", mac)
                .add("productId", pid)
                .add("deviceId", code)
                .add("version", "1.1")
                .setPath(path).isHttps(true).sign(true).accessToken(true).timeStamp(true).getParams())
                .compose(RxSchedulers.io_main());
    }

    /**
     * mac and imei are each optional and are omitted when empty. timeZone here comes from
     * timezoneOffsetString(), not from the seconds value that bindDevice uses.
     */
    public Observable<ApiResult<BindSucessBean>> bindDeviceByImei(int productId, String mac, String imei) {
        String path = BindConstant.BindApiPaths.bindPath;

        HetParamsMerge hetParamsMerge = new HetParamsMerge();
        if (!TextUtils.isEmpty(mac)) {
            hetParamsMerge.add("mac", mac);
        }
        if (!TextUtils.isEmpty(imei)) {
            hetParamsMerge.add("imei", imei);
        }

        return service.postBind(path, hetParamsMerge.add("productId", String.valueOf(productId))
                .add("timeZone", String.valueOf(DebugUtils.timezoneOffsetString()))
                .add("version", "1.1")
                .setPath(path).isHttps(true).sign(true).accessToken(true).timeStamp(true).getParams())
                .compose(RxSchedulers.io_main());
    }

    public Observable<ApiResult<DeviceBean>> queryDeviceBean(String subDevId) {
        String path = BindConstant.BindApiPaths.bindStatePath;

        return service.getDeviceBean(path, new HetParamsMerge().add("deviceId", subDevId).add("version", "1.1")
                .setPath(path).isHttps(true).sign(false).accessToken(true).timeStamp(true).getParams())
                .compose(RxSchedulers.io_main());
    }

    /**
     * Either or both lookup keys may be given; empty ones are omitted, so when both are empty
     * neither key is sent.
     */
    public Observable<ApiResult<DeviceProductBean>> queryProductByCode(String productId, String deviceCode) {
        String path = BindConstant.BindApiPaths.productByIdOrCodePath;

        HetParamsMerge hetParamsMerge = new HetParamsMerge();
        if (!TextUtils.isEmpty(productId)) {
            hetParamsMerge.add("productId", productId);
        }
        if (!TextUtils.isEmpty(deviceCode)) {
            hetParamsMerge.add("deviceCode", deviceCode);
        }
        hetParamsMerge.setPath(path).isHttps(true).sign(false).accessToken(true).timeStamp(true);
        return service.getProductInfo(path, hetParamsMerge.getParams())
                .compose(RxSchedulers.io_main());
    }

    /**
     * Uses the same path as queryProductByCode but looks the product up by barCode.
     */
    public Observable<ApiResult<DeviceProductBean>> queryProductByBarCode(String code) {
        String path = BindConstant.BindApiPaths.productByIdOrCodePath;

        HetParamsMerge hetParamsMerge = new HetParamsMerge();
        if (!TextUtils.isEmpty(code)) {
            hetParamsMerge.add("barCode", code);
        }
        hetParamsMerge.setPath(path).isHttps(true).sign(false).accessToken(true).timeStamp(true);
        return service.getProductInfo(path, hetParamsMerge.getParams())
                .compose(RxSchedulers.io_main());
    }

    /**
     * Same request as queryParamValue, but it keeps the ApiResult wrapper for the caller.
     */
    public Observable<ApiResult<ParamValueBean>> queryParamValueResult() {
        String path = BindConstant.BindApiPaths.paramValuePath;

        return service.getParamValue(path, new HetParamsMerge()
                .add("name", "html5")
                .setPath(path).isHttps(true).sign(false).accessToken(false).timeStamp(true).getParams())
                .compose(RxSchedulers.io_main());
    }

    /**
     * A single address is sent under the plural key macs, and the response payload is an untyped
     * Map.
     */
    public Observable<ApiResult<Map>> queryMacDevices(String macAddress) {
        String path = BindConstant.BindApiPaths.productIdByMacPath;

        HetParamsMerge hetParamsMerge = new HetParamsMerge();
        if (!TextUtils.isEmpty(macAddress)) {
            hetParamsMerge.add("macs", macAddress);
        }
        hetParamsMerge.setPath(path).isHttps(true).sign(false).accessToken(true).timeStamp(true);
        return service.getDeviceMap(path, hetParamsMerge.getParams())
                .compose(RxSchedulers.io_main());
    }

    /**
     * Same request as queryParamValue, with a name chosen by the caller.
     */
    public Observable<ParamValueBean> queryParamValueByName(String name) {
        String path = BindConstant.BindApiPaths.paramValuePath;

        return service.getParamValue(path, new HetParamsMerge()
                .add("name", name)
                .setPath(path).isHttps(true).sign(false).accessToken(false).timeStamp(true).getParams())
                .compose(RxSchedulers._io_main());
    }

    /**
     * mainVersion is the numeric form of extVersion from parseVersionCode, and deviceBrandId comes
     * from the bean; the request is sent with signing off.
     */
    public Observable<ApiResult> updateFirmware(DeviceProductBean productBean, String extVersion, int versionType) {
        String path = BindConstant.BindApiPaths.setBleVersionPath;

        HetParamsMerge hetParamsMerge = new HetParamsMerge();
        hetParamsMerge.add("deviceId", productBean.getDeviceId())
                .add("extVersion", extVersion)
                .add("mainVersion", parseVersionCode(extVersion))
                .add("versionType", String.valueOf(versionType))
                .add("deviceBrandId", String.valueOf(productBean.getBrandId()));
        return service.getFirmwareUpdate(path, hetParamsMerge
                .setPath(path).isHttps(true).sign(false).accessToken(true).timeStamp(true).getParams())
                .compose(RxSchedulers.io_main());
    }
    private String parseVersionCode(String oriVersion) {
        int versionCode = 0;
        // Because the finally block returns, even exceptions not caught here end in "0", such as
        // the NullPointerException that a null version raises.
        try {
            if (oriVersion.length() > 6) {
                // A.B.C.D这种方式中D不做版本号大小区分
                oriVersion = oriVersion.substring(0, 6);

            }
            versionCode = Integer.parseInt(oriVersion.replaceAll("\\.", "").
                    replace("V", ""));

        } catch (NumberFormatException e) {

            // A failed parse leaves versionCode at 0, which the finally block returns.
            e.printStackTrace();
        } finally {
            // 任何异常都返回当前版本号(解析失败时为0)
            return String.valueOf(versionCode);
        }
    }
}
