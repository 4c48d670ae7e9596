/*
 * Lazily created singleton in which loadSession hands only the listener to UserRequests, while
 * saveSession sends the given HetUserModel ahead of the listener. Results come back through the
 * listener.
 */
package com.calsalio.open.lib.api2;

import com.calsalio.open.lib.api.facade.UserRequests;
import com.calsalio.open.lib.callback.ResultListener;
import com.calsalio.open.lib.model.HetUserModel;

/**
 * Forwards to the same UserRequests calls as UserApi, so loadSession and saveSession reach
 * fetchUser and updateUser.
 */
public class SessionApi {

    private static SessionApi instance = null;


    private SessionApi(){
    }


    /**
     * 创建单例
     */

    public static SessionApi getInstance(){

        if (instance == null){
            synchronized (SessionApi.class){
                instance = new SessionApi();
            }
        }

        return instance;
    }


    public void loadSession(ResultListener resultListener){
        UserRequests.fetchUser(resultListener);
    }


    public void saveSession(HetUserModel hetUserModel, ResultListener resultListener){
        // The model and listener pass through unchanged, and nothing is checked here.
        UserRequests.updateUser(hetUserModel,resultListener);
    }


}
