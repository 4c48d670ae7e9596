/*
 * Static entry points that pass calls to the H5 SDK manager singleton: one initialises it with a
 * token, the other loads the H5 plug-in for a device.
 */
package com.calsalio.open.lib.api.facade;

import android.content.Context;

import com.calsalio.basic.model.DeviceBean;
import com.calsalio.h5.sdk.manager.HetH5SdkManager;

/**
 * H5控制
 */

public class H5Launcher {

    /**
     * H5设备控制
     * @param context 上下文
     * @param device 设备信息
     */
    public static void loadH5Plug(Context context, DeviceBean device){
        HetH5SdkManager.getInstance().getH5Plug(context,device);
    }

    public static void initH5Sdk(Context context, String token){
        HetH5SdkManager.getInstance().inith5Sdk(context, token);
    }
}
