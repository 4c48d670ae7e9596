package com.calsalio.open.lib.api2;

import com.calsalio.open.lib.api.facade.MessageRequests;
import com.calsalio.open.lib.callback.ResultListener;

/**
 * Instance-based front for MessageRequests: enable and disable fetch a page of messages, load
 * deletes one, unload reads one, refresh gives a device's detail, reset marks messages read;
 * listener first and strings in their given order.
 */
public class ItemApi {

    private static ItemApi instance = null;


    private ItemApi(){
    }


    /**
     * 创建单例
     */

    public static ItemApi getInstance(){

        if (instance == null){
            synchronized (ItemApi.class){
                instance = new ItemApi();
            }
        }

        return instance;
    }


    /**
     * enableItem and disableItem take the same three strings; results come back only through
     * resultListener.
     */
    public void enableItem(ResultListener resultListener, String s, String s1, String s2){
        MessageRequests.refreshList(resultListener,s,s1,s2);
    }

    public void disableItem(ResultListener resultListener, String s, String s1, String s2){
        MessageRequests.loadList(resultListener,s,s1,s2);
    }

    public void loadItem(ResultListener resultListener, String s){
        MessageRequests.deleteMessage(resultListener,s);
    }

    public void unloadItem(ResultListener resultListener, String s){
        MessageRequests.readMessage(resultListener,s);
    }

    public void refreshItem(ResultListener resultListener, String s){
        MessageRequests.getByDeviceId(resultListener,s);
    }

    public void resetItem(ResultListener resultListener, String s){
        MessageRequests.markRead(resultListener,s);
    }
}
