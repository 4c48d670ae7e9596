/*
 * Connects, disconnects and sends data to devices through the shared DeviceController. Packet
 * sends are first encoded through ProtocolManager. Connecting takes either a full DeviceBean,
 * which goes to start, or just a deviceId, which goes to startById, and stop disconnects by id.
 * The JSON sends strip a top-level updateTime key before delivery through sendControl. Raw data
 * goes through sendWithValue with a transmit type chosen by the caller, and named actions go
 * through sendRemoteControl. Results and state changes reach the caller through the listener
 * passed in, not through a return value.
 */
package com.calsalio.open.lib.api2;

import android.text.TextUtils;

import com.calsalio.basic.model.DeviceBean;
import com.calsalio.open.lib.api.facade.DeviceController;
import com.calsalio.open.lib.callback.ResultListener;
import com.calsalio.open.lib.callback.StateListener;
import com.calsalio.xml.protocol.ProtocolManager;
import com.calsalio.xml.protocol.model.PacketDataBean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance-based front for DeviceController and ProtocolManager. Where checks exist, they throw
 * IllegalArgumentException before any call is made.
 */
public class DeviceApi {

    private static DeviceApi instance = null;


    private DeviceApi(){
    }


    /**
     * 创建单例
     */

    public static DeviceApi getInstance(){

        if (instance == null){
            synchronized (DeviceApi.class){
                instance = new DeviceApi();
            }
        }

        return instance;
    }


    /**
     * 返回设备连接状态
     */
    public boolean isDeviceConnected() {
        // Takes no deviceId and returns what DeviceController.isOnline() reports.
        return DeviceController.getInstance().isOnline();
    }





    /**
     * 发送设备指令操作
     *
     * @param deviceId                 设备Id
     * @param actionName               操作名称
     * @param messageEventListener                      事件监听者
     */
    public void sendDeviceAction(ResultListener messageEventListener, String deviceId, String actionName) {
        // No argument checks; null or empty values reach DeviceController as given.
        DeviceController.getInstance().sendRemoteControl(messageEventListener, deviceId, actionName);
    }


    /**
     * 连接指定设备
     *
     * @param device               设备信息
     * @param messageEventListener 事件监听者
     */
    public void connectDevice(DeviceBean device, StateListener messageEventListener) {
        // deviceId, macAddress and userKey must each be non-empty, or nothing is started.
        if (TextUtils.isEmpty(device.getDeviceId()) || TextUtils.isEmpty(device.getMacAddress())
                || TextUtils.isEmpty(device.getProductId() + "") || TextUtils.isEmpty(device.getUserKey())) {
            throw new IllegalArgumentException("device message  is null");
        }
        DeviceController.getInstance().start(device, messageEventListener);
    }

    public void connectDeviceById(String deviceId, StateListener stateListener) {
        if (TextUtils.isEmpty(deviceId)) {
            throw new IllegalArgumentException("deviceId is null");
        }
        DeviceController.getInstance().startById(deviceId, stateListener);
    }




    /**
     * 断开指定设备
     *
     * @param deviceId 设备的唯一标识
     */
    public void disconnectDevice(String deviceId) {
        // No check on deviceId; it goes to stop as given.
        DeviceController.getInstance().stop(deviceId);
    }


    /**
     * @param deviceId 设备的deviceId
     * @param json     必须是 json 数据
     */
    public void sendDeviceJson(ResultListener messageEventListener, String deviceId, String json) {

        if (TextUtils.isEmpty(deviceId)) {
            throw new IllegalArgumentException("deviceId is null");
        }
        if (TextUtils.isEmpty(json)) {
            throw new IllegalArgumentException("json is null");
        }

        //去除 updateTime 字段
        if (json.contains("updateTime")) {
            try {

                // Parsing happens only when the text contains updateTime anywhere, including
                // inside a value. For example, {"a":1,"updateTime":5} is sent as {"a":1}.
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.has("updateTime")) {

                    jsonObject.remove("updateTime");
                }
                // The object is re-serialized even when the key appeared only inside a value, so
                // whitespace from the input is dropped.
                json = jsonObject.toString();


            } catch (JSONException e) {
                // A body that is not a JSON object, such as an array, lands here and is sent in
                // its original form, updateTime included.
                e.printStackTrace();
            }


        }
        // JSON bodies go through sendControl, not sendWithValue.
        DeviceController.getInstance().sendControl(messageEventListener, deviceId, json);

    }

    /**
     * 按设备协议转换后发送，转换结果为空时发送原 json
     *
     * @param deviceBean 设备信息
     * @param json       必须是 json 数据
     */
    public void sendDevicePacket(ResultListener messageEventListener, DeviceBean deviceBean, String json){
        if (deviceBean == null) {
            throw new IllegalArgumentException("device is null");
        }
        if (TextUtils.isEmpty(deviceBean.getDeviceId())) {
            throw new IllegalArgumentException("deviceId is null");
        }
        if (TextUtils.isEmpty(json)) {
            throw new IllegalArgumentException("json is null");
        }

        //去除 updateTime 字段
        if (json.contains("updateTime")) {
            try {

                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.has("updateTime")) {
                    jsonObject.remove("updateTime");
                }
                json = jsonObject.toString();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The stripped JSON plus the device's type, subtype and MAC address form the input that
        // ProtocolManager encodes.
        PacketDataBean packetDataBean = new PacketDataBean();
        packetDataBean.setJson(json);
        if (null != deviceBean){
            // The casts narrow the ids, so values outside the short or byte range wrap; for
            // example, a subtype of 200 becomes -56.
            packetDataBean.setDeviceType((short) deviceBean.getDeviceTypeId());
            packetDataBean.setDeviceSubType((byte) deviceBean.getDeviceSubtypeId());
            packetDataBean.setDeviceMac(deviceBean.getMacAddress());
        }
        String result =  ProtocolManager.getInstance().encodeJson(packetDataBean);

        // A null result also counts as empty, so in that case the stripped JSON is sent as is.
        if (TextUtils.isEmpty(result)){
            result = json;
        }
        // The target id comes from the bean, not from the payload.
        DeviceController.getInstance().sendControl(messageEventListener, deviceBean.getDeviceId(), result);

    }

    /**
     * 发送透传数据
     *
     * @param deviceId 设备的deviceId
     * @param value    此次透传协议数据
     */
    public void sendDeviceData(ResultListener messageEventListener, String deviceId, String value, int transmitType) {

        if (TextUtils.isEmpty(deviceId)) {
            throw new IllegalArgumentException("deviceId is null");
        }

        if (TextUtils.isEmpty(value)) {
            throw new IllegalArgumentException("send data is null");
        }
        // Unlike the JSON sends, value is not parsed or stripped, and transmitType passes through
        // unchecked.
        DeviceController.getInstance().sendWithValue(messageEventListener, deviceId, value, transmitType);
    }


}
