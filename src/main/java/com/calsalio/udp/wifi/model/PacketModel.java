package com.calsalio.udp.wifi.model;

/**
 * One LAN UDP frame: the header fields (in its UdpDeviceDataBean), the sequence number, the body
 * and, once PacketHelper has built or read it, the frame's bytes.
 */
public class PacketModel {
    private UdpDeviceDataBean deviceInfo = new UdpDeviceDataBean();
    private int seq;
    private byte[] userKey;
    private byte[] body;
    private String json;
    private byte[] data;

    public UdpDeviceDataBean getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(UdpDeviceDataBean deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * A user key to send: the body of the frame when no other body is set.
     */
    public void setUserKey(byte[] userKey) {
        this.userKey = userKey;
    }

    public byte[] getUserKey() {
        return userKey;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    /**
     * The frame's bytes (PacketHelper.finish builds them).
     */
    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public short getCommand() {
        return deviceInfo == null ? 0 : deviceInfo.getCommandType();
    }

    public String getMacAddr() {
        return deviceInfo == null ? null : deviceInfo.getDeviceMac();
    }
}
