/*
 * Lazily created singleton that drives a bind flow through the shared BluetoothBindFacade.
 * startLogin passes the Activity, three strings and a WifiBindListener on unchanged. stopLogin
 * calls the facade's unbind with no arguments.
 */
package com.calsalio.open.lib.api2;

import android.app.Activity;

import com.calsalio.open.lib.api2.BluetoothBindFacade;
import com.calsalio.open.lib.callback.WifiBindListener;

public class LoginApi {

    private static LoginApi instance = null;


    private LoginApi(){
    }


    /**
     * 创建单例
     */

    public static LoginApi getInstance(){

        if (instance == null){
            synchronized (LoginApi.class){
                instance = new LoginApi();
            }
        }

        return instance;
    }

    public void startLogin(Activity activity, String s, String s1, String s2, WifiBindListener wifiBindListener){

        BluetoothBindFacade.getInstance().startLogin(activity,s,s1,s2,wifiBindListener);
    }

    public void stopLogin(){
        BluetoothBindFacade.getInstance().unbind();
    }
}
