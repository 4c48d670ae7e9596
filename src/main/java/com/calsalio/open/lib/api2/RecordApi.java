/*
 * Lazily created singleton that maps each method to one AuthRequests call, passing the listener
 * and both strings in order. queryRecords gets an authorization code, updateRecords checks a
 * random code, and deleteRecords gets a third-party auth token. Go by these targets, not by the
 * method names.
 */
package com.calsalio.open.lib.api2;

import com.calsalio.open.lib.api.facade.AuthRequests;
import com.calsalio.open.lib.callback.ResultListener;

public class RecordApi {

    private static RecordApi instance = null;


    private RecordApi(){
    }


    /**
     * 创建单例
     */

    public static RecordApi getInstance(){

        if (instance == null){
            synchronized (RecordApi.class){
                instance = new RecordApi();
            }
        }

        return instance;
    }

    public void queryRecords(ResultListener resultListener, String s1, String s2){
        AuthRequests.getAuthorizationCode(resultListener, s1, s2);
    }

    public void updateRecords(ResultListener resultListener, String s1, String s2){
        AuthRequests.checkRandomCode(resultListener, s1, s2);
    }


    public void deleteRecords(ResultListener resultListener, String s1, String s2){
        AuthRequests.getThirdAuthToken(resultListener, s1, s2);
    }

}
