/*
 * Sends device management requests to DeviceManageService: fetching info, modifying name and tag,
 * binding and unbinding. Each result is turned into ResultListener callbacks. Every method
 * subscribes with one action for the emitted ApiResult and one for the error. The error side is
 * the same in all four: an ApiException is logged as a warning and forwarded with its own code and
 * message, and any other throwable is reported as -1 with its message. Only getDeviceInfo returns
 * data, as JSON from the shared Gson; the three write operations report success with a null
 * payload. No state is kept between calls.
 */
package com.calsalio.open.lib.api.facade;

import com.calsalio.basic.data.http.retrofit2.exception.ApiException;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.log.Logc;
import com.calsalio.open.lib.net.service.DeviceManageService;
import com.calsalio.open.lib.callback.ResultListener;

import rx.functions.Action1;

/**
 * Device info, rename and tag, bind and unbind. Code 0 and every error produce callbacks, and a
 * non-zero code ends silently, except for unbind, which reports every failure.
 */
public class DeviceManageApi {

    /**
     * 功能描述:  设备信息获取
     *
     * @param callback 结果回调函数
     * @param deviceId 设备id
     */
    public static void getDeviceInfo(ResultListener callback, String deviceId) {
        // Copied into a final local so the anonymous actions can capture it.
        final ResultListener listener = callback;
        DeviceManageService.getInstance().fetchDeviceInfo(deviceId).subscribe(
                new Action1<ApiResult<Object>>() {
                    @Override
                    public void call(ApiResult<Object> result) {
                        handleResult(result);
                    }

                    public void handleResult(ApiResult<Object> result) {
                        if (result.getCode() == 0) {
                            // Only the data field is serialized, not the wrapper. Gson writes a
                            // null data as the text "null", so a code 0 reply without data gives
                            // onSuccess(0, "null").
                            String json = GsonUtil.getInstance().getGson().toJson(result.getData());
                            // A null listener simply drops the success result on this path.
                            if (listener != null) {
                                listener.onSuccess(0, json);
                            }
                        }
                    }
                },new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }

                    public void handleError(Throwable throwable) {
                        // The warning log records only the message. The numeric code goes to the
                        // listener so callers can tell server-side causes apart.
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
     * 功能描述:  修改设备信息，目前只支持修改名称和标签。
     *
     * @param callback   结果回调函数
     * @param deviceId   设备id
     * @param deviceName 设备备注名称
     * @param tag        设备标签
     */
    public static void modifyDevice(ResultListener callback, String deviceId, String deviceName, String tag) {
        final ResultListener listener = callback;
        // deviceName and tag are sent together in one request. The reply carries no data the
        // caller needs, so success is signalled with a null payload.
        DeviceManageService.getInstance().modifyDevice(deviceId, deviceName, tag).subscribe(
                new Action1<ApiResult>() {
                    @Override
                    public void call(ApiResult result) {
                        handleResult(result);
                    }

                    public void handleResult(ApiResult result) {
                        // A null result produces no callback, and a non-zero code produces none
                        // either. Only code 0 is reported from this action.
                        if (result != null) {
                            if (result.getCode() == 0) {
                                listener.onSuccess(0, null);
                            }
                        }
                    }

                },new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }

                    // A throwable is the only way this method can report a failure to the
                    // listener.
                    public void handleError(Throwable throwable) {
                        // ApiException is logged and forwarded with its code, any other error with -1.
                        if(throwable instanceof ApiException){
                            ApiException apiException = (ApiException) throwable;
                            Logc.warn(apiException.getMessage());
                            listener.onFailure(apiException.getCode(), apiException.getMessage());
                        } else {
                            listener.onFailure(-1, throwable.getMessage());
                        }
                    }
                });
    }

    /**
     * 功能描述:  解除设备绑定
     *
     * @param callback 结果回调函数
     * @param deviceId 设备id
     * @param userId   用户id
     */
    public static void unbindDevice(ResultListener callback, String deviceId, String userId) {
        // Copied into a final local so the anonymous actions can capture it.
        final ResultListener listener = callback;
        // Code 0 gives onSuccess(0, null); a refusal or any error gives onFailure.
        DeviceManageService.getInstance().unbind(deviceId, userId).subscribe(
                new Action1<ApiResult>() {
                    @Override
                    public void call(ApiResult result) {
                        handleResult(result);
                    }

                    public void handleResult(ApiResult result){
                        // A null result still ends with no callback. For example, a reply with
                        // code 4 gives onFailure(4, msg) with the server's own text.
                        if(result!=null){
                            if(result.getCode()==0){
                                listener.onSuccess(0, null);
                            } else {
                                listener.onFailure(result.getCode(), result.getMsg());
                            }
                        }
                    }
                },new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }

                    public void handleError(Throwable throwable) {
                        if(throwable instanceof ApiException){
                            ApiException apiException = (ApiException) throwable;
                            Logc.warn(apiException.getMessage());
                            listener.onFailure(apiException.getCode(), apiException.getMessage());
                        } else {
                            listener.onFailure(-1, throwable.getMessage());
                        }
                    }
                });
    }

    /**
     * 功能描述:  绑定设备
     *
     * @param callback 结果回调函数
     * @param deviceId 设备id
     * @param userId   用户id
     */
    public static void bindDevice(ResultListener callback, String deviceId, String userId) {
        final ResultListener listener = callback;
        // Takes the same deviceId and userId pair as unbindDevice. Like modifyDevice, though, it
        // lets a non-zero code pass without any callback.
        DeviceManageService.getInstance().bind(deviceId, userId).subscribe(
                new Action1<ApiResult>() {
                    @Override
                    public void call(ApiResult result) {
                        handleResult(result);
                    }

                    public void handleResult(ApiResult result){
                        // Both a null result and a non-zero code are dropped here, so only code 0
                        // and thrown errors reach the listener.
                        if(result!=null){
                            if(result.getCode()==0){
                                listener.onSuccess(0, null);
                            }
                        }
                    }
                },new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }

                    public void handleError(Throwable throwable) {
                        // ApiException keeps its server code after a warning log, and any other
                        // throwable is reported as -1.
                        if(throwable instanceof ApiException){
                            ApiException apiException = (ApiException) throwable;
                            Logc.warn(apiException.getMessage());
                            listener.onFailure(apiException.getCode(), apiException.getMessage());
                        } else {
                            listener.onFailure(-1, throwable.getMessage());
                        }
                    }
                });
    }

}
