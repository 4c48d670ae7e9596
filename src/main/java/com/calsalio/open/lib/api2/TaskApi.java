/*
 * Lazily created singleton whose five methods each start a business task through the static
 * BizTaskManager. Each passes the Context, the ConnectListener and the remaining identifiers
 * unchanged and in order. The methods differ only in the identifiers supplied: an sdkCode with
 * task and business ids and extra text; a productId alone, or with task and business ids; or a
 * productId with a deviceId, optionally adding a message code and a task id. Progress reaches the
 * caller through the ConnectListener.
 */
package com.calsalio.open.lib.api2;

import android.content.Context;

import com.calsalio.open.lib.biz.task.BizTaskManager;
import com.calsalio.open.lib.callback.ConnectListener;

public class TaskApi {

    private static TaskApi instance = null;


    private TaskApi(){
    }


    /**
     * 创建单例
     */

    public static TaskApi getInstance(){

        if (instance == null){
            synchronized (TaskApi.class){
                instance = new TaskApi();
            }
        }

        return instance;
    }


    public void startBizTask(final Context context, final ConnectListener connectListener,String sdkCode,int taskId,int businessId,String extra){
        BizTaskManager.startBizTask(context,connectListener,sdkCode,taskId,businessId,extra);
    }

    public void startTask(final Context context, final ConnectListener connectListener,String productId,int taskId,int businessId){
        BizTaskManager.startTask(context,connectListener,productId,taskId,businessId);
    }

    public void startSimpleTask(final Context context, final ConnectListener connectListener,String productId){
        BizTaskManager.startSimpleTask(context,connectListener,productId);
    }

    public void startExtendedTask(final Context context, final ConnectListener connectListener,String productId, String deviceId, int messageCode,int taskId){
        BizTaskManager.startExtendedTask(context,connectListener,productId,deviceId,messageCode,taskId);
    }

    public void startNamedTask(final Context context, final ConnectListener connectListener,String productId,String deviceId){
        BizTaskManager.startNamedTask(context,connectListener,productId,deviceId);
    }
}
