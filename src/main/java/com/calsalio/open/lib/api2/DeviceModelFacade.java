/*
 * Singleton front for device configuration queries. Each method reads the device ID from the
 * DeviceModel, rejects an empty ID with IllegalArgumentException, and hands the query to
 * DeviceConfigApi, which reports through the ResultListener.
 */
package com.calsalio.open.lib.api2;

import android.text.TextUtils;

import com.calsalio.open.lib.api.facade.DeviceConfigApi;
import com.calsalio.open.lib.callback.ResultListener;
import com.calsalio.open.lib.model.DeviceModel;

public class DeviceModelFacade {
    private static DeviceModelFacade instance;

    private DeviceModelFacade() {

    }

    public static DeviceModelFacade getInstance() {
        if (instance == null) {
            synchronized (DeviceModelFacade.class) {
                instance = new DeviceModelFacade();
            }
        }
        return instance;
    }

    /**
     * 获取设备默认配置参数
     *
     * @param resultListener
     * @param device         设备实体
     * @param range          获取范围如all 就是获取全部参数 ，hetsetting:获取系统参数， customsetting:获取用户自定义参数
     */
    public void queryDevice(DeviceModel device, final ResultListener resultListener, String range) {
        // device must be non-null; a null DeviceModel fails on this call, before the ID check.
        String deviceId = device.getDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            throw new IllegalArgumentException("deviceId is null");
        }
        // range selects which settings to fetch, for example all, hetsetting or customsetting as
        // the doc lists.
        DeviceConfigApi.getDeviceConfig(resultListener, deviceId, range);
    }


    /**
     * 获取设备默认配置参数
     *
     * @param resultListener
     * @param device         设备对象
     */
    public void queryDeviceDefault(DeviceModel device, final ResultListener resultListener) {
        String deviceId = device.getDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            throw new IllegalArgumentException("deviceId is null");
        }
        // Takes no range and fetches the device's default config.
        DeviceConfigApi.getDefaultConfig(resultListener, deviceId);
    }
}
