package com.calsalio.sdk.demo;

import android.app.Application;

import com.calsalio.open.lib.model.DeviceModel;
import com.facebook.drawee.backends.pipeline.Fresco;

import java.util.ArrayList;

/**
 * The demo app: starts the image pipeline that the device rows use, and keeps the user's device
 * list for the screens.
 */
public class AppApplication extends Application {

    private static final ArrayList<DeviceModel> deviceList = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
    }

    /**
     * A copy of the device list; changing it leaves the app's list as it is.
     */
    public static ArrayList<DeviceModel> getDeviceList() {
        synchronized (deviceList) {
            return new ArrayList<>(deviceList);
        }
    }

    /**
     * Replaces the entry with the same deviceId.
     */
    public static void updateDevice(DeviceModel device) {
        synchronized (deviceList) {
            for (int i = 0; i < deviceList.size(); i++) {
                if (deviceList.get(i).getDeviceId() != null && deviceList.get(i).getDeviceId().equals(device.getDeviceId())) {
                    deviceList.set(i, device);
                }
            }
        }
    }
}
