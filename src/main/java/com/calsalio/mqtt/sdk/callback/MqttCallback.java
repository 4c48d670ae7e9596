/*
 * Callback interface through which MQTT operations report an integer status and a message string.
 */
package com.calsalio.mqtt.sdk.callback;

public interface MqttCallback {
    public void onMessage(int status, String msg);
}
