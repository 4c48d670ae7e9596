/*
 * Lazily created singleton that forwards record queries to DeviceRecordApi, listener first.
 * sendRequest goes to getRecordRange with two strings. queryRequest, deleteRequest and
 * submitRequest go to getRecordDetail, getRecordHistory and getRecordSummary, each with one
 * string.
 */
package com.calsalio.open.lib.api2;

import android.support.annotation.NonNull;

import com.calsalio.open.lib.api.facade.DeviceRecordApi;
import com.calsalio.open.lib.callback.ResultListener;

public class RequestApi {

    private static RequestApi instance = null;

    private RequestApi(){}


    public static RequestApi getInstance(){

        if (instance == null){
            synchronized (RequestApi.class){
                instance = new RequestApi();
            }
        }

        return instance;

    }

    public void sendRequest(ResultListener resultListener, String s, String s1){
        DeviceRecordApi.getRecordRange(resultListener,s,s1);
    }

    public void queryRequest(ResultListener resultListener, String s){
        DeviceRecordApi.getRecordDetail(resultListener,s);
    }

    /**
     * Only this parameter is marked NonNull, and that mark is a lint hint that adds no runtime
     * check.
     */
    public void deleteRequest(ResultListener resultListener, @NonNull String s){
        DeviceRecordApi.getRecordHistory(resultListener,s);
    }

    public void submitRequest(ResultListener resultListener, String s){
        DeviceRecordApi.getRecordSummary(resultListener,s);
    }
}
