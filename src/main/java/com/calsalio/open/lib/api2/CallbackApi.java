/*
 * Static pass-through from callers to CallbackRequests for attaching and detaching ResultListener
 * callbacks. Every forwarding method is static, so the lazily created instance is not needed to
 * use them. Arguments are passed on unchanged and in the same order.
 */
package com.calsalio.open.lib.api2;

import com.calsalio.open.lib.api.facade.CallbackRequests;
import com.calsalio.open.lib.callback.ResultListener;

public class CallbackApi {

    private static CallbackApi instance = null;


    private CallbackApi(){
    }


    /**
     * 创建单例
     */

    public static CallbackApi getInstance(){

        // The instance is created on the first call and returned on later ones; the lock covers
        // only the assignment.
        if (instance == null){
            synchronized (CallbackApi.class){
                instance = new CallbackApi();
            }
        }

        return instance;
    }

    /**
     * Static, so it works whether or not getInstance was ever called.
     */
    public static void attachCallback(ResultListener resultListener){
        CallbackRequests.attachCallback(resultListener);
    }

    public static void attachNamedCallback(ResultListener resultListener, String s){
        CallbackRequests.attachNamedCallback(resultListener, s);
    }


    public static void attachCallbackPair(ResultListener resultListener, String s, String s1){
        CallbackRequests.attachCallbackPair(resultListener, s, s1);
    }


    public static void detachCallback(ResultListener resultListener, String s){
        CallbackRequests.detachCallback(resultListener, s);
    }
}
