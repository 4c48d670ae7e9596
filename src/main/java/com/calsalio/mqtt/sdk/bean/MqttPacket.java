package com.calsalio.mqtt.sdk.bean;

/**
 * MqttDataBean under another name.
 */
public class MqttPacket extends MqttDataBean {
}
