/*
 * Bridges device events from the SDK's DeviceApi to a BaseStatusCallback registered on this
 * delegate. Calls must come in order: init stores the context and model, setListener stores the
 * callback, and register then connects by device id with the shared StateListener. That listener
 * forwards info, warning, error and status-code events to the callback. Info and warning payloads
 * are also broadcast through RxManage under fixed event keys. Events arriving before a callback is
 * set are dropped.
 */
package com.calsalio.sdk.demo;

import android.content.Context;

import com.calsalio.basic.base.RxManage;
import com.calsalio.log.Logc;
import com.calsalio.open.lib.api2.DeviceApi;
import com.calsalio.open.lib.api2.DeviceDelegate;
import com.calsalio.open.lib.callback.BaseStatusCallback;
import com.calsalio.open.lib.callback.StateListener;
import com.calsalio.open.lib.model.DeviceModel;

public class DeviceControlDelegate extends DeviceDelegate {
    private static final String TAG = "MyHetDeviceControlDeleg";
    private BaseStatusCallback callback;
    private Context context2;
    /**
     * Each forwarding path checks this flag, so whenever it is true every callback and RxManage
     * post is skipped.
     */
    private boolean released = false;
    private   DeviceModel deviceModel;
    /**
     * One listener instance is handed to connectDeviceById, and it reads callback and released on
     * each event, so a later setListener call takes effect without reconnecting.
     */
    private StateListener callbackListener2 = new StateListener() {

        @Override
        public void onInfo(String info) {
            Logc.warn("11111111111111111onGetConfigData: " + info);
            if (callback != null && !released) {
                callback.postMessage(info);
                // Posted after the callback call, so in-app subscribers to "device_config_update"
                // get the raw info string second.
                RxManage.getInstance().post("device_config_update", info);
            }
        }

        @Override
        public void onWarn(String warn) {

            Logc.warn("11111111111onGetRunData: " + warn);
            if (callback != null && !released) {
                // Here the RxManage post comes before the callback, the reverse of onInfo.
                RxManage.getInstance().post("device_control_data_update",warn);
                callback.postWarning(warn);
            }
        }

        @Override
        public void onErrorText(String error) {
            Logc.warn("1111111111111111onGetErrorData: " + error);
            if (callback != null && !released) {
                // Error text goes only to the callback and is not broadcast through RxManage.
                callback.postError(error);
            }
        }

        @Override
        public void onCode(int updateStatus) {

            if (callback != null && !released) {
                callback.updateDeviceStatus(updateStatus);
            }
        }

        @Override
        public void onCodeMessage(int code, String msg) {
            // Only logs the pair; the callback receives nothing for this event.
            Logc.warn("onDataError: " + msg +" code "+code);
        }
    };

    @Override
    public void init(Context context, DeviceModel deviceModel) {
        super.init(context, deviceModel);
        // Kept here so register can tell whether init has run.
        context2 = context;
        this.deviceModel=deviceModel;
    }

    @Override
    public void register() {
        // If init was never called, or was given a null model, register returns without connecting
        // and no events will ever arrive.
        if (context2 != null && deviceModel != null) {
            DeviceApi.getInstance().connectDeviceById(deviceModel.getDeviceId(), callbackListener2);

        }
    }

    @Override
    public void setListener(BaseStatusCallback listener) {
        super.setListener(listener);
        // Kept in a field of its own so the StateListener can reach the same callback that was
        // passed to the superclass.
        this.callback = listener;
    }



}
