/*
 * Sends a device setting to the server through DeviceBindService.bindDevice and reports the
 * outcome to an optional ResultListener.
 */
package com.calsalio.open.lib.api.facade;

import com.calsalio.basic.data.http.retrofit2.exception.ApiException;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.open.lib.net.service.DeviceBindService;
import com.calsalio.open.lib.callback.ResultListener;

import rx.functions.Action1;

/**
 * 设备设置相关请求
 */
public class DeviceSettingRequest {
    public static void requestDeviceSetting(final ResultListener listener, String deviceId, String code, int settingIndex) {
        // The device id, setting code and index go to the server together in one request.
        DeviceBindService.getInstance().bindDevice(deviceId,code,settingIndex)
                .subscribe(new Action1<ApiResult<Object>>() {
                    @Override
                    public void call(ApiResult<Object> result) {
                        if(null != result) {
                            int status = result.getCode();
                            if(status == 0) {
                                Object obj = result.getData();
                                if(listener != null){
                                    // Data is turned into JSON text through Gson's toJsonTree,
                                    // unlike DeviceInfoRequest, which uses toString.
                                    listener.onSuccess(0, obj == null?null:GsonUtil.getInstance().getGson().toJsonTree(obj).toString() );
                                }
                            }else if(listener != null){
                                // As in DeviceInfoRequest, a non-zero code, a null result or a
                                // non-ApiException error is delivered through onSuccess as -1
                                // "server error"; only an ApiException reaches onFailure.
                                listener.onSuccess(-1, "server error");
                            }
                        }else if(listener != null){
                            listener.onSuccess(-1, "server error");
                        }
                    }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                if (throwable instanceof ApiException){
                    if(listener != null){
                        listener.onFailure( ((ApiException) throwable).getCode() , throwable.getMessage());
                    }
                }else if(listener != null){
                    listener.onSuccess(-1, "server error");
                }
            }
        });

    }
}
