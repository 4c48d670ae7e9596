/*
 * Connects by deviceId, disconnects, and sends JSON or raw data through the shared
 * DeviceController. It works like DeviceApi, except that JSON goes to requestControl rather than
 * sendControl. Ids and payloads are checked for emptiness before sending, and a top-level
 * updateTime key is removed from JSON bodies. Results come back through the listener passed in.
 */
package com.calsalio.open.lib.api2;

import android.text.TextUtils;

import com.calsalio.open.lib.api.facade.DeviceController;
import com.calsalio.open.lib.callback.ResultListener;
import com.calsalio.open.lib.callback.StateListener;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceDataApi {

    private static DeviceDataApi instance = null;


    private DeviceDataApi(){
    }


    /**
     * 创建单例
     */

    public static DeviceDataApi getInstance(){

        if (instance == null){
            synchronized (DeviceDataApi.class){
                instance = new DeviceDataApi();
            }
        }

        return instance;
    }


    /**
     * 按deviceId连接设备
     *
     * @param stateListener 状态回调
     */
    public void getDeviceInfo(String s1, StateListener stateListener ){

        if (TextUtils.isEmpty(s1)) {
            throw new IllegalArgumentException("deviceId is null");
        }

        DeviceController.getInstance().startById(s1, stateListener);
    }

    public void removeDevice(String s ){
        // Unlike getDeviceInfo, there is no emptiness check here; the id goes to stop as given.
        DeviceController.getInstance().stop(s);
    }

    /**
     * @param s1 设备的deviceId
     * @param s2 必须是 json 数据
     */
    public void sendJsonData(ResultListener resultListener, String s1, String s2){

        if (TextUtils.isEmpty(s1)) {
            throw new IllegalArgumentException("deviceId is null");
        }
        if (TextUtils.isEmpty(s2)) {
            throw new IllegalArgumentException("json is null");
        }

        //去除 updateTime 字段
        if (s2.contains("updateTime")) {
            try {
                // Parsing happens only when the text contains updateTime; for example,
                // {"t":1,"updateTime":9} is sent as {"t":1}.
                JSONObject jsonObject = new JSONObject(s2);
                if (jsonObject.has("updateTime")) {
                    jsonObject.remove("updateTime");
                }
                s2 = jsonObject.toString();
            } catch (JSONException e) {
                // Malformed or non-object text keeps its original form and is still sent.
                e.printStackTrace();
            }
        }
        DeviceController.getInstance().requestControl(resultListener, s1, s2);

    }

    /**
     * 发送透传数据
     *
     * @param s1 设备的deviceId
     * @param s2 此次透传协议数据
     */
    public void sendDataPacket(ResultListener resultListener, String s1, String s2, int transmitWay){

        if (TextUtils.isEmpty(s1)) {
            throw new IllegalArgumentException("deviceId is null");
        }

        if (TextUtils.isEmpty(s2)) {
            throw new IllegalArgumentException("send data is null");
        }
        // Raw data is not parsed, and transmitWay passes through unchanged.
        DeviceController.getInstance().sendWithValue(resultListener, s1, s2, transmitWay);
    }

}
