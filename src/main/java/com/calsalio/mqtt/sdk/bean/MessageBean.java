package com.calsalio.mqtt.sdk.bean;

/**
 * MqttDataBean under another name.
 */
public class MessageBean extends MqttRecvResultEntity {
}
