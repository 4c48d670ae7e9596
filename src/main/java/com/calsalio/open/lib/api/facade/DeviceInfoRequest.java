/*
 * Fetches a device's detail record for a given code through DeviceInfoService and reports the
 * outcome to an optional ResultListener.
 */
package com.calsalio.open.lib.api.facade;

import com.calsalio.basic.data.http.retrofit2.exception.ApiException;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.open.lib.api.service.DeviceInfoService;
import com.calsalio.open.lib.callback.ResultListener;

import rx.functions.Action1;

public class DeviceInfoRequest {

    /**
     * 获取设备的详情信息
     * @param deviceId 设备ID
     * @param code 定义的设备详情code
     */
    public static void requestDeviceInfo(final ResultListener listener, String deviceId, String code) {
        // Code 0 gives onSuccess(0, data.toString() or null). A non-zero code, a null result or a
        // non-ApiException error also arrive through onSuccess, as -1 "server error", so callers
        // must check the code. Only an ApiException reaches onFailure, with its server code.
        DeviceInfoService.getInstance().getDeviceInfo(deviceId,code).subscribe(new Action1<ApiResult<Object>>() {
            @Override
            public void call(ApiResult<Object> result) {
                if(null != result) {
                    int status = result.getCode();
                    if(status == 0) {
                        Object obj = result.getData();
                        if(listener != null){
                            listener.onSuccess(0, obj == null? null : obj.toString() );
                        }
                    }else if(listener != null){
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
