/*
 * Holds one packet for ProtocolManager to code: the device's type and subtype choose the product's
 * protocol, the data version chooses its version, and the command chooses the packet; encodeJson
 * writes the encoded JSON back here through setBody.
 */
package com.calsalio.xml.protocol.model;

/**
 * A packet to encode (JSON to body) or decode (body to JSON) with a device's protocol.
 */
public class PacketDataBean {

    private String json;
    private short deviceType;
    private byte deviceSubType;
    private String deviceMac;
    /**
     * 0 selects the protocol's first packet; any other value is matched as unsigned, so (short)
     * 0x8001 matches the command 32769.
     */
    private short command;
    /**
     * A protocol whose version equals this is used; when none matches, the product's first
     * protocol is.
     */
    private int dataVersion;
    /**
     * Decoding reads a null body as empty.
     */
    private byte[] body;

    public void setJson(String json) {
        this.json = json;
    }

    public void setDeviceType(short deviceType) {
        this.deviceType = deviceType;
    }

    public void setDeviceSubType(byte deviceSubType) {
        this.deviceSubType = deviceSubType;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public void setCommand(short command) {
        this.command = command;
    }

    public void setDataVersion(int dataVersion) {
        this.dataVersion = dataVersion;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public String getJson() {
        return json;
    }

    public short getDeviceType() {
        return deviceType;
    }

    public byte getDeviceSubType() {
        return deviceSubType;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public short getCommand() {
        return command;
    }

    public int getDataVersion() {
        return dataVersion;
    }

    public byte[] getBody() {
        return body;
    }
}
