/*
 * Singleton front for single-device management calls on DeviceManageApi: fetching info, renaming
 * or moving a device to a room, unbinding and binding. Each method throws IllegalArgumentException
 * when the string it checks is empty, and otherwise passes its arguments through; results arrive
 * on the ResultListener.
 */
package com.calsalio.open.lib.api2;

import android.text.TextUtils;

import com.calsalio.open.lib.api.facade.DeviceManageApi;
import com.calsalio.open.lib.callback.ResultListener;

public class DeviceQueryFacade {
    private static DeviceQueryFacade instance;

    private DeviceQueryFacade() {

    }

    public static DeviceQueryFacade getInstance() {
        if (instance == null) {
            synchronized (DeviceQueryFacade.class) {
                instance = new DeviceQueryFacade();
            }
        }
        return instance;
    }

    /**
     * 获取指定设备信息
     *
     * @param resultListener
     * @param deviceId
     */
    public void queryDeviceById(final ResultListener resultListener, String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            throw new IllegalArgumentException("deviceId is null");
        }
        // Fetches info for this one device.
        DeviceManageApi.getDeviceInfo(resultListener, deviceId);
    }

    /**
     * 更新设备重命名信息
     *
     * @param resultListener
     * @param deviceName
     * @param deviceId       设备id
     * @param roomId         房间id
     */
    public void queryDeviceByRange(final ResultListener resultListener, String deviceId, String deviceName, String roomId) {
        if (TextUtils.isEmpty(deviceId)) {
            throw new IllegalArgumentException("deviceId is null");
        }
        // Calls modifyDevice with the new name and room ID.
        DeviceManageApi.modifyDevice(resultListener, deviceId, deviceName, roomId);
    }

    /**
     * 删除绑定设备
     *
     * @param resultListener
     * @param deviceId       设备id
     * @param way            offline-删除设备，owner-取消分享给自己的设备
     */
    public void queryDeviceByKey(final ResultListener resultListener, String deviceId, String way) {
        if (TextUtils.isEmpty(deviceId)) {
            throw new IllegalArgumentException("deviceId is null");
        }
        // way selects between removing the device and dropping a share made to the user, as the
        // doc lists.
        DeviceManageApi.unbindDevice(resultListener, deviceId, way);
    }

    /**
     * 绑定设备
     *
     * @param resultListener
     * @param range
     * @param key
     */

    public void queryDeviceCount(final ResultListener resultListener, String range, String key) {
        // The emptiness check here applies to range; key is passed on unchecked.
        if (TextUtils.isEmpty(range)) {
            throw new IllegalArgumentException("deviceId is null");
        }
        // Calls bindDevice with range and key.
        DeviceManageApi.bindDevice(resultListener, range, key);
    }
}
