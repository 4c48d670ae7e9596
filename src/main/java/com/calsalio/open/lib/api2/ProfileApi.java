/*
 * Lazily created singleton that forwards a string and a listener to QrCodeRequests: fetchProfile
 * goes to handleUrl, and the static loadProfile goes to handleCode.
 */
package com.calsalio.open.lib.api2;

import com.calsalio.open.lib.api.facade.QrCodeRequests;
import com.calsalio.open.lib.callback.ResultListener;

public class ProfileApi {

    private static ProfileApi instance = null;


    private ProfileApi(){
    }


    /**
     * 创建单例
     */

    public static ProfileApi getInstance(){

        if (instance == null){
            synchronized (ProfileApi.class){
                instance = new ProfileApi();
            }
        }

        return instance;
    }


    public void fetchProfile(ResultListener resultListener, String s){
        // The argument order is swapped, because the target takes the string first.
        QrCodeRequests.handleUrl(s,resultListener);
    }
    public static void loadProfile(String s, ResultListener resultListener){
        QrCodeRequests.handleCode(s,resultListener);
    }
}
