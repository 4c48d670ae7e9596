/*
 * Lazily created singleton with one method that passes a listener and two strings, unchanged and
 * in order, to DeviceInfoRequest.requestDeviceInfo; the result arrives through the listener.
 */
package com.calsalio.open.lib.api2;

import com.calsalio.open.lib.api.facade.DeviceInfoRequest;
import com.calsalio.open.lib.callback.ResultListener;

public class MessageApi {

    private static MessageApi instance = null;

    private MessageApi(){}


    public static MessageApi getInstance(){

        if (instance == null){
            synchronized (MessageApi.class){
                instance = new MessageApi();
            }
        }

        return instance;

    }

    public void sendMessage(ResultListener resultListener, String s, String s1){
        DeviceInfoRequest.requestDeviceInfo(resultListener,s,s1);
    }
}
