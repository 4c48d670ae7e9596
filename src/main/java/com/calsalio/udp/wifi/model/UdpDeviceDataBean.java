/*
 * Holds the header fields of one LAN UDP frame plus the address it came from; PacketHelper.decode
 * fills the header fields from received bytes, and PacketHelper.finish writes them back into an
 * outgoing frame. Beyond its accessors the bean only tests the command for the open protocol and
 * gives a readable summary.
 */
package com.calsalio.udp.wifi.model;

import java.io.Serializable;

/**
 * A LAN device as one of its UDP frames describes it (see PacketHelper for the frame), with the
 * address the frame came from and what its 0x9200 device info adds.
 */
public class UdpDeviceDataBean implements Serializable {
    private byte protocolVersion;
    private byte protocolType;
    /**
     * Kept signed, so a command such as 0x9400 is held as a negative short; compare it through a
     * mask, as isOpenProtocol and toString do.
     */
    private short commandType;
    private byte dataStatus;
    private String deviceMac;
    /**
     * Decode stores 0 to 65535 here; finish writes back only the low 16 bits, so larger values are
     * cut.
     */
    private int deviceType;
    /**
     * Decode stores 0 to 255; finish writes back only the low byte.
     */
    private int deviceSubType;
    private int customerId;
    private String ip;
    private int port;
    private String localServerIp;
    /**
     * A short, so a port above 32767 reads back negative; mask with 0xFFFF to get the real number.
     */
    private short localServerPort;
    private int productId;
    private byte[] gatewaySignKey;

    public byte getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(byte protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public byte getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(byte protocolType) {
        this.protocolType = protocolType;
    }

    public short getCommandType() {
        return commandType;
    }

    public void setCommandType(short commandType) {
        this.commandType = commandType;
    }

    public byte getDataStatus() {
        return dataStatus;
    }

    public void setDataStatus(byte dataStatus) {
        this.dataStatus = dataStatus;
    }

    /**
     * 12 upper-case hex digits, or null when the frame carried no MAC.
     */
    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getDeviceSubType() {
        return deviceSubType;
    }

    public void setDeviceSubType(int deviceSubType) {
        this.deviceSubType = deviceSubType;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getLocalServerIp() {
        return localServerIp;
    }

    public void setLocalServerIp(String localServerIp) {
        this.localServerIp = localServerIp;
    }

    public short getLocalServerPort() {
        return localServerPort;
    }

    public void setLocalServerPort(short localServerPort) {
        this.localServerPort = localServerPort;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public byte[] getGatewaySignKey() {
        return gatewaySignKey;
    }

    public void setGatewaySignKey(byte[] gatewaySignKey) {
        this.gatewaySignKey = gatewaySignKey;
    }

    /**
     * True for a device that speaks the open platform's protocol: its frame carries a 0x9xxx command.
     */
    public boolean isOpenProtocol() {
        // The short is sign-extended before the mask, which still gives 0x9000: 0x9200 becomes
        // 0xFFFF9200, and 0xFFFF9200 & 0xF000 is 0x9000.
        return (commandType & 0xF000) == 0x9000;
    }

    @Override
    public String toString() {
        // The 16-bit mask prints 0x9400 as 9400 rather than ffff9400.
        return "UdpDeviceDataBean{mac=" + deviceMac + ", type=" + deviceType + ", subType=" + deviceSubType
                + ", command=0x" + Integer.toHexString(commandType & 0xFFFF) + ", ip=" + ip + ":" + port + "}";
    }
}
