/*
 * Lazily created singleton that fetches the user through UserRequests.fetchUser and saves a
 * HetUserModel through UserRequests.updateUser, returning results through the given listener.
 * SessionApi calls the same two methods.
 */
package com.calsalio.open.lib.api2;

import com.calsalio.open.lib.api.facade.UserRequests;
import com.calsalio.open.lib.callback.ResultListener;
import com.calsalio.open.lib.model.HetUserModel;

public class UserApi {

    private static UserApi instance = null;


    private UserApi(){
    }


    /**
     * 创建单例
     */

    public static UserApi getInstance(){

        if (instance == null){
            synchronized (UserApi.class){
                instance = new UserApi();
            }
        }
        return instance;
    }


    public void loadUser(ResultListener resultListener){
        UserRequests.fetchUser(resultListener);
    }


    public void saveUser(HetUserModel hetUserModel, ResultListener resultListener){
        UserRequests.updateUser(hetUserModel,resultListener);
    }


}
