package com.calsalio.mqtt.sdk.bean;

/**
 * A message the cloud pushes: its type (100 config data, 101 run data, 102 error data, 110 online
 * status "onlineStatus=1|2", others a failure with msg) and its data, as the JSON
 * {"type":101,"data":"...","msg":"..."}. MqttPacket, MqttRecvResultEntity and MessageBean are this
 * bean under the names other callers know, each a subclass, so one message is all of them.
 */
public class MqttDataBean {

    private int type;
    private String data;
    private String msg;

    public int getIdentifier() {
        return type;
    }

    public int getType() {
        return type;
    }

    public int getPacketType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public String getContent() {
        return data;
    }

    public String getMsg() {
        return msg;
    }

    public String getMessage() {
        return msg;
    }

    @Override
    public String toString() {
        return "{type=" + type + ", data=" + data + ", msg=" + msg + "}";
    }
}
