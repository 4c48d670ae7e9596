/*
 * Lazily created singleton that posts status values through StatusRequests, converting int
 * arguments to strings first.
 */
package com.calsalio.open.lib.api2;

import com.calsalio.open.lib.api.facade.StatusRequests;
import com.calsalio.open.lib.callback.ResultListener;

public class StatusApi {

    private static StatusApi instance = null;

    private StatusApi(){}


    public static StatusApi getInstance(){

        if (instance == null){
            synchronized (StatusApi.class){
                instance = new StatusApi();
            }
        }

        return instance;

    }
    public void sendStatus(ResultListener resultListener, String s, int val){
        // val+"" gives the decimal text, so 7 becomes "7" and -1 becomes "-1".
        StatusRequests.postStatus(resultListener,s,val+"");
    }

    public void sendNamedStatus(ResultListener resultListener, String s, String s1 , int val){
        // s1+"" turns a null s1 into the text "null" rather than passing null.
        StatusRequests.postNamedStatus(resultListener,s,s1+"",val+"");
    }
}
