/*
 * Routes device data between the app and DeviceController. Listeners are registered and removed by
 * device ID. Control JSON is stripped of its updateTime and updateFlag keys before sending.
 * Registering or sending with a blank ID or blank JSON throws IllegalArgumentException, while
 * unregistering passes the ID on without a check.
 */
package com.calsalio.open.lib.api2;

import android.text.TextUtils;

import com.calsalio.open.lib.api.facade.DeviceController;
import com.calsalio.open.lib.callback.ResultListener;
import com.calsalio.open.lib.callback.StateListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>主要功能：设备数据控制</p>
 */

public class DeviceDataFacade {
    private static DeviceDataFacade instance;

    private DeviceDataFacade() {

    }

    public static DeviceDataFacade getInstance() {
        if (instance == null) {
            synchronized (DeviceDataFacade.class) {
                instance = new DeviceDataFacade();
            }
        }
        return instance;
    }

    /**
     * 注册接收设备数据
     *
     * @param deviceId
     * @param listener
     */
    public void registerListener(String deviceId, StateListener listener) {
        if (TextUtils.isEmpty(deviceId)) {
            throw new IllegalArgumentException("deviceId is null");
        }

        // startById starts delivering that device's data to the listener.
        DeviceController.getInstance().startById(deviceId, listener);
    }

    /**
     * 取消注册
     *
     * @param deviceId
     */
    public void unregisterListener(String deviceId) {
        DeviceController.getInstance().stop(deviceId);
    }



    /**
     * 向设备发送控制数据（json字符串），发送前会移除json中的updateTime和updateFlag字段
     *
     * @param reqId      结果回调
     * @param deviceId   设备id
     * @param deviceData 设备数据json
     */
    public void updateDeviceData(final ResultListener reqId, String deviceId, String deviceData) {
        if (TextUtils.isEmpty(deviceId)) {
            throw new IllegalArgumentException("deviceId is null");
        }
        if (TextUtils.isEmpty(deviceData)) {
            throw new IllegalArgumentException("json is null");
        }
        // The substring test skips parsing text that cannot hold the key. A match inside a value
        // still causes a parse, which finds no such key and only re-serializes. Example:
        // {"a":1,"updateTime":5} becomes {"a":1}.
        if (deviceData.contains("updateTime")) {
            try {
                JSONObject jsonObject = new JSONObject(deviceData);
                if(jsonObject.has("updateTime")){
                    jsonObject.remove("updateTime");
                }
                deviceData = jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Same filter for updateFlag, run on the output of the previous step, so both keys can be
        // removed in one call.
        if (deviceData.contains("updateFlag")) {
            try {
                JSONObject jsonObject = new JSONObject(deviceData);
                if(jsonObject.has("updateFlag")){
                    jsonObject.remove("updateFlag");
                }
                deviceData = jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        DeviceController.getInstance().sendControl(reqId, deviceId, deviceData);
    }
}
