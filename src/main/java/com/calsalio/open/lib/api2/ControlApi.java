/*
 * Lazily created singleton with one method that passes a listener, two strings and an int to
 * DeviceSettingRequest.requestDeviceSetting, unchanged and in the same order.
 */
package com.calsalio.open.lib.api2;

import com.calsalio.open.lib.api.facade.DeviceSettingRequest;
import com.calsalio.open.lib.callback.ResultListener;

public class ControlApi {

    private static ControlApi instance = null;

    private ControlApi(){}


    public static ControlApi getInstance(){

        if (instance == null){
            synchronized (ControlApi.class){
                instance = new ControlApi();
            }
        }

        return instance;

    }

    public void sendControl(ResultListener resultListener, String s, String s1, int i){
        DeviceSettingRequest.requestDeviceSetting(resultListener,s, s1, i);
    }
}
