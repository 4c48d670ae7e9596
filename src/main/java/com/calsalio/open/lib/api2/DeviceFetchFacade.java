/*
 * Singleton front that passes device-list requests to static DeviceListApi methods, whose results
 * come back on the given ResultListener; no argument is checked here.
 */
package com.calsalio.open.lib.api2;

import com.calsalio.open.lib.api.facade.DeviceListApi;
import com.calsalio.open.lib.callback.ResultListener;

public class DeviceFetchFacade {
    private static DeviceFetchFacade instance;

    private DeviceFetchFacade() {

    }

    public static DeviceFetchFacade getInstance() {
        if (instance == null) {
            synchronized (DeviceFetchFacade.class) {
                instance = new DeviceFetchFacade();
            }
        }
        return instance;
    }

    /**
     * 获取用户设备列表
     *
     * @param resultListener
     */
    public void fetchDevices(final ResultListener resultListener) {
        DeviceListApi.getDeviceListJson(resultListener);
    }

    /**
     * 获取用户登录状态
     *
     * @param resultListener
     */
    public void fetchDeviceStatus(final ResultListener resultListener) {
        // Calls getDeviceTypes on DeviceListApi.
        DeviceListApi.getDeviceTypes(resultListener);
    }

    /**
     * 获取设备列表
     *
     * @param resultListener
     * @param range
     */

    public void fetchDevicesBy(final ResultListener resultListener, String range) {
        // range is passed through unchanged.
        DeviceListApi.getDevices(resultListener, range);
    }

    /**
     * 获取设备子列表
     *
     * @param resultListener
     * @param range
     */

    public void fetchDeviceStatusBy(final ResultListener resultListener, String range) {
        // Calls getSubDevices, passing range through unchanged.
        DeviceListApi.getSubDevices(resultListener, range);
    }
}
