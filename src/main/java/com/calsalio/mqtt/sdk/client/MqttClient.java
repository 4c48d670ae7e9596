/*
 * Facade whose public methods each forward straight to the MqttBizManager singleton, giving
 * callers MQTT init, subscribe, publish, unsubscribe, disconnect and connection status through one
 * MqttClient instance. It holds no connection state of its own. The Context reaches MqttBizManager
 * only through init.
 */
package com.calsalio.mqtt.sdk.client;

import android.content.Context;

import com.calsalio.mqtt.sdk.bean.MqttConnBean;
import com.calsalio.mqtt.sdk.biz.MqttBizManager;
import com.calsalio.mqtt.sdk.callback.MqttCallback;

public class MqttClient {

    private  final String TAG = MqttClient.class.getSimpleName();
    private  Context context;
    private  MqttConnBean connBean;
    private static MqttClient instance = null;

    private MqttClient() {
    }

    /**
     * Creates the single instance the first time it is requested and returns that same instance on
     * later calls.
     */
    public static MqttClient getInstance() {
        if (instance == null) {
            synchronized (MqttClient.class) {
                instance = new MqttClient();
            }
        }
        return instance;
    }

    /**
     * This is the only path by which the Context reaches MqttBizManager; this class does not store
     * it.
     */
    public void init(Context context) {
        MqttBizManager.getInstance().init(context);
    }
    /**断开连接*/
    public void disconnect() {
        MqttBizManager.getInstance().disconnect();
    }

    /*****消息订阅**/
    public void subscribe(String queueName, String tag) {
        MqttBizManager.getInstance().subscribe(queueName, tag);
    }
    /**消息发布*/
    public void publish(String queueName, String msg, MqttCallback callback) {
        // The callback is handed on unchanged, so MqttBizManager decides how and when it is
        // invoked.
        MqttBizManager.getInstance().publish(queueName, msg, callback);
    }
    /**消息取消订阅*/
    public void unsubscribe(String queueName,String tag) {
        MqttBizManager.getInstance().unsubscribe(queueName,tag);
    }
    /**获取mqtt的连接状态*/
    public boolean isConnected() {
        return MqttBizManager.getInstance().isConnected();
    }

}
