/*
 * Lazily created singleton whose one method hands a Context and a DeviceBean to
 * H5Launcher.loadH5Plug. Nothing is checked, so a null bean reaches the launcher as given.
 */
package com.calsalio.open.lib.api2;

import android.content.Context;

import com.calsalio.basic.model.DeviceBean;
import com.calsalio.open.lib.api.facade.H5Launcher;

public class DeviceBindApi {

    private static DeviceBindApi instance = null;


    private DeviceBindApi(){
    }

    public static DeviceBindApi getInstance(){

        if (instance == null){
            synchronized (DeviceBindApi.class){
                instance = new DeviceBindApi();
            }
        }

        return instance;
    }


    public void bindDevice(final Context activity, DeviceBean mDevice) {
        H5Launcher.loadH5Plug( activity,mDevice);
    }

}
