/*
 * Wraps four device-list requests from DeviceListService as listener callbacks. Each static method
 * subscribes to an RxJava observable with two actions: one for the emitted value and one for the
 * error that ends the stream. The outcome becomes a single ResultListener call. Successful data is
 * serialized with the shared Gson from GsonUtil and passed on as a JSON string with code 0.
 * getDeviceListJson checks the code inside an ApiResult wrapper, while the other three receive
 * bare lists and treat their arrival as success. The methods keep no state between calls and need
 * no call order.
 */
package com.calsalio.open.lib.api.facade;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.calsalio.basic.data.http.retrofit2.exception.ApiException;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.model.DeviceBean;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.log.Logc;
import com.calsalio.open.lib.net.service.DeviceListService;
import com.calsalio.open.lib.callback.ResultListener;
import com.calsalio.open.lib.model.DeviceSubModel;
import com.calsalio.open.lib.model.DeviceTypeModel;

import java.lang.reflect.Type;
import java.util.List;

import rx.functions.Action1;

public class DeviceListApi {
    /**
     * 功能描述:获取设备列表
     *
     * @param listener 结果回调函数
     */
    public static void getDeviceListJson(ResultListener listener) {
        // The parameter is copied into a final local so the anonymous actions below can capture
        // it.
        final ResultListener callback = listener;
        // subscribe(onNext, onError) splits the outcome. The first action gets the emitted
        // ApiResult, and the second gets the throwable that ends the stream.
        DeviceListService.getInstance().fetchDeviceList().subscribe(
                new Action1<ApiResult<Object>>() {
                    @Override
                    public void call(ApiResult<Object> result) {
                        handleResult(result);
                    }

                    public void handleResult(ApiResult<Object> result) {
                        // A null result or a non-zero code is reported through onFailure.
                        if (result != null && result.getCode() == 0) {
                            // Only the data part is serialized, not the ApiResult wrapper. Gson
                            // writes a null data as the text "null", so a code 0 reply with no
                            // data still gives onSuccess(0, "null").
                            String json = GsonUtil.getInstance().getGson().toJson(result.getData());
                            callback.onSuccess(0, json);
                        } else {
                            // A null result has no code to report, so -1 is passed. The message is
                            // fixed text, and the server's own msg is not forwarded.
                            callback.onFailure(result != null ? result.getCode() : -1, "request failed");
                        }
                    }

                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }

                    public void handleError(Throwable throwable) {
                        // Every throwable, an ApiException included, is reported here with -1 and
                        // its message. The other three methods forward an ApiException's own code
                        // instead.
                        callback.onFailure(-1, throwable.getMessage());
                    }
                }
        );
    }

    /**
     * 功能描述:  获取设备可用类型接口
     *
     * @param listener 结果回调函数
     */


    public static void getDeviceTypes(final ResultListener listener) {
        // The service emits the list itself rather than an ApiResult, so there is no server code
        // to check. Success means the list arrived, and failure comes only as a throwable.
        DeviceListService.getInstance().fetchDeviceTypes().subscribe(
                new Action1<List<DeviceTypeModel>>() {
                    @Override
                    public void call(List<DeviceTypeModel> devTypeList) {
                        handleResult(devTypeList);
                    }

                    public void handleResult(List<DeviceTypeModel> devTypeList){
                        if(devTypeList!=null){
                            Type type = new TypeToken<List<DeviceBean>>(){}.getType();
                            String json = GsonUtil.getInstance().getGson().toJson(devTypeList, type);
                            // An empty list serializes to "[]", which is not empty, so it still
                            // reaches onSuccess. Only a null list, checked above, ends with no
                            // callback.
                            if (!TextUtils.isEmpty(json)) {
                                listener.onSuccess(0, json);
                            }
                        }

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }

                    public void handleError(Throwable throwable) {
                        // Throwables other than ApiException map to onFailure with -1. An
                        // ApiException is logged and then forwarded with its own code.
                        if (throwable instanceof ApiException) {
                            ApiException apiException = (ApiException) throwable;
                            Logc.warn(apiException.getMessage());
                            listener.onFailure(apiException.getCode(),apiException.getMessage());
                        } else {
                            listener.onFailure(-1, throwable.getMessage());
                        }
                    }
                }
        );
    }


    /**
     * 功能描述:  按设备类型获取设备接口
     *
     * @param listener 结果回调函数
     * @param deviceType 查找对应的设备code
     */


    public static void getDevices(final ResultListener listener, String deviceType) {
        // deviceType is handed to the service unchanged, with no empty or null check here.
        DeviceListService.getInstance().fetchDevices(deviceType).subscribe(
                new Action1<List<DeviceBean>>() {
                    @Override
                    public void call(List<DeviceBean> devTypeList) {
                        handleResult(devTypeList);
                    }

                    public void handleResult(List<DeviceBean> devTypeList){
                        if(devTypeList!=null){
                            // The anonymous TypeToken subclass keeps the generic type that erasure
                            // would otherwise drop. This lets Gson serialize each element by the
                            // declared element type.
                            Type type = new TypeToken<List<DeviceBean>>(){}.getType();
                            String json = GsonUtil.getInstance().getGson().toJson(devTypeList, type);
                            if (!TextUtils.isEmpty(json)) {
                                listener.onSuccess(0, json);
                            }
                        }

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }

                    public void handleError(Throwable throwable) {
                        // ApiException keeps its code and message after a warning log, and any
                        // other throwable becomes -1. This is the same split as getDeviceTypes.
                        if (throwable instanceof ApiException) {
                            ApiException apiException = (ApiException) throwable;
                            Logc.warn(apiException.getMessage());
                            listener.onFailure(apiException.getCode(), apiException.getMessage());
                        } else {
                            listener.onFailure(-1, throwable.getMessage());
                        }
                    }
                }
        );
    }


    /**
     * 功能描述:  获取子设备列表接口
     *
     * @param listener           回调接口包括成功的数据与失败的信息
     * @param deviceSubCode 对应设备的SubCode
     */

    public static void getSubDevices(final ResultListener listener, String deviceSubCode) {
        // Follows the same pattern for sub devices. A null list gives no callback, and every
        // error reaches onFailure.
        DeviceListService.getInstance().fetchSubDevices(deviceSubCode).subscribe(
                new Action1<List<DeviceSubModel>>() {
                    @Override
                    public void call(List<DeviceSubModel> deviceSubModels) {
                        handleResult(deviceSubModels);
                    }

                    public void handleResult(List<DeviceSubModel> deviceSubModels) {
                        if (deviceSubModels != null) {
                            // The token is built inline for DeviceSubModel, the element type this
                            // list actually holds.
                            Type type = new TypeToken<List<DeviceSubModel>>() {
                            }.getType();
                            String json = GsonUtil.getInstance().getGson().toJson(deviceSubModels, type);
                            if (!TextUtils.isEmpty(json)) {
                                // For example, an empty sub-device list gives onSuccess(0, "[]"),
                                // so callers must handle an empty JSON array as a normal success.
                                listener.onSuccess(0, json);
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }

                    public void handleError(Throwable throwable) {
                        if (throwable instanceof ApiException) {
                            ApiException apiException = (ApiException) throwable;
                            Logc.warn(apiException.getMessage());
                            listener.onFailure(apiException.getCode(), apiException.getMessage());
                        } else {
                            listener.onFailure(-1, throwable.getMessage());
                        }
                    }
                }
        );
    }
}
