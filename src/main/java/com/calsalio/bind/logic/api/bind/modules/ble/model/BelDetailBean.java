/*
 * Builds a description of a Bluetooth device from one scan result. parse() takes the device name,
 * address and RSSI, then hands the raw advertisement bytes to parseData(), which walks the
 * length-type records and gives the first manufacturer-specific record (type 0xFF) to
 * parseHetProtocol() to read a fixed 19-byte layout. Because parseData() runs last, that record
 * overwrites the type ids taken from the name whenever enough bytes remain. The static helpers
 * turn byte arrays into uppercase two-digit hex strings.
 */
package com.calsalio.bind.logic.api.bind.modules.ble.model;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import com.calsalio.udp.wifi.utils.ByteCodec;

import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 系统蓝牙扫描结果 自定义BelDetailBean
 */
public class BelDetailBean implements Serializable {

    public static final String HET_BLE_NAME_PRE = "het-";
    /**
     * Minimum length of the lowercased full name, prefix included, for isHetDevice to be set.
     */
    private static final int MIN_LEN_HET_BLE_NAME = 10;

    private String name = "";
    private String mac = "";
    private String devTypeId = "";
    private String devSubTypeId = "";
    private int signal = 0;
    private BluetoothDevice dev;
    private boolean isHetDevice;

    private String deviceCode;

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    private String vendorNumber;
    private String brandId = ""; //品牌id
    private String productNo;

    private byte[] weChat;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getDevTypeId() {
        return devTypeId;
    }

    public void setDevTypeId(String devTypeId) {
        this.devTypeId = devTypeId;
    }

    public String getDevSubTypeId() {
        return devSubTypeId;
    }

    public void setDevSubTypeId(String devSubTypeId) {
        this.devSubTypeId = devSubTypeId;
    }

    public int getSignal() {
        return signal;
    }

    public void setSignal(int signal) {
        this.signal = signal;
    }

    public BluetoothDevice getDev() {
        return dev;
    }

    public void setDev(BluetoothDevice dev) {
        this.dev = dev;
    }

    public boolean isHetDevice() {
        return isHetDevice;
    }

    public void setIsHetDevice(boolean isHetDevice) {
        this.isHetDevice = isHetDevice;
    }

    public String getVendorNumber() {
        return vendorNumber;
    }

    public void setVendorNumber(String vendorNumber) {
        this.vendorNumber = vendorNumber;
    }

    public String getBrandId() {
        return brandId;
    }

    public void setBrandId(String brandId) {
        this.brandId = brandId;
    }

    public String getProductNo() {
        return productNo;
    }

    public void setProductNo(String productNo) {
        this.productNo = productNo;
    }

    public byte[] getWeChat() {
        return weChat;
    }

    public void setWeChat(byte[] weChat) {
        this.weChat = weChat;
    }

    @Override
    public String toString() {
        return "BelDetailBean{" +
                "name='" + name + '\'' +
                ", mac='" + mac + '\'' +
                ", devTypeId='" + devTypeId + '\'' +
                ", devSubTypeId='" + devSubTypeId + '\'' +
                ", signal=" + signal +
                ", dev=" + dev +
                ", isHetDevice=" + isHetDevice +
                '}';
    }

    /**
     * Fills this bean and returns it. dev must be non-null. Example: name "HET-ab-12-34" becomes
     * "het-ab-12-34", which has the prefix and length 12, so isHetDevice is true. Splitting on '-'
     * gives four parts, so devTypeId is "12" and devSubTypeId is "34". Address "AA:BB:CC:DD:EE:FF"
     * becomes mac "aabbccddeeff".
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public BelDetailBean parse(BluetoothDevice dev, int rssi, byte[] scanRecord) {
        this.dev = dev;
        if (dev.getName() != null) {
            this.name = dev.getName().toLowerCase();
            if (name.startsWith(HET_BLE_NAME_PRE) && name.length() >= MIN_LEN_HET_BLE_NAME) {
                isHetDevice = true;
            }

            String[] split = name.split("-");
            if (split.length >= 4) {
                devTypeId = split[2] == null ? null : split[2].trim();
                devSubTypeId = split[3] == null ? null : split[3].trim();
            }
        }

        if (dev.getAddress() != null) {
            mac = dev.getAddress().replace(":", "").toLowerCase();
        }
        this.signal = rssi;

        // Runs after the name fields are set, so a manufacturer record can replace those type ids.
        parseData(scanRecord);

        return this;
    }

    /**
     * Reads the advertisement as [length][type][data] records, where length counts the type byte
     * plus the data. The walk ends on a zero length or when two or fewer bytes remain. The first
     * 0xFF record ends parsing.
     */
    public void parseData(byte[] scanRecord) {
        if (scanRecord == null || scanRecord.length <= 2) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.allocate(scanRecord.length);
        buffer.put(scanRecord);
        ((Buffer) buffer).flip();

        // 1、读数据包长度
        while (buffer.remaining() > 2) {
            int len = buffer.get();
            if (len == 0) {
                break;  //长度为0跳出
            }

            byte type = buffer.get();
            // The type byte is already consumed, so this leaves the data length; a length of 3
            // leaves 2 data bytes to skip.
            len -= 1;

            switch (type) {
                case (byte) 0xFF:
                    parseHetProtocol(buffer);
                    return;
                default:
                    // 跳过该数据段剩余长度
                    if ((byte) len > 0) {
                        ((Buffer) buffer).position(Math.min(buffer.limit(), buffer.position() + (byte) len));
                    }

            }
        }
    }

    /**
     * Reads 19 big-endian bytes from the current position: vendor (2), brand (4), device type (2),
     * subtype (1), serial (1), WeChat bytes (3) and MAC (6). deviceCode is the hex of bytes 2 to
     * 9, brand through serial, so it has 16 characters.
     */
    private void parseHetProtocol(ByteBuffer byteBuffer) {
        if (byteBuffer != null) {

            if (byteBuffer.capacity() - byteBuffer.position() < 19) {   //后面的数据长度不够就抛弃掉
                return;
            }

            byte[] data = new byte[19];
            // Copies from the backing array without moving the position, so the reads below still
            // start at the first payload byte.
            System.arraycopy(byteBuffer.array(), byteBuffer.position(), data, 0, data.length);

            deviceCode = byteToString(data, 2, 8);

            // The mask keeps the vendor id unsigned: bytes 0x80 0x01 give 32769, not -32767.
            int vendorNo = (short) byteBuffer.getShort() & (int) 0xffff;
            System.out.println(vendorNo);
            setVendorNumber("" + vendorNo);
            int brandCode = (byteBuffer.getInt() & 0xffffffff);
            setBrandId("" + brandCode);
            int deviceType = (short) byteBuffer.getShort() & 0xffff;
            setDevTypeId("" + deviceType);
            int deviceSubType = (byteBuffer.get()) & 0xff;
            setDevSubTypeId("" + deviceSubType);
            int serialNo = (byteBuffer.get()) & 0xff;
            setProductNo("" + serialNo);
            byte[] weChatData = new byte[3];
            byteBuffer.get(weChatData);
            setWeChat(weChatData);
            // The MAC bytes feed only the log line below; the mac field keeps the value taken from
            // the device address.
            byte[] macData = new byte[6];
            byteBuffer.get(macData);

            System.out.println("#### ble.parseHetProtocol " + ByteCodec.toHexString(data));
            System.out.println("#### ble.parseHetProtocol 厂商 ID:" + vendorNo + " 厂商代号:" + brandCode + " 设备大类:" + deviceType + " 设备小类:"
                    + deviceSubType + " 序号：" + serialNo + "MAC地址:" + byteToString(macData, 0, 6));
        }
    }


    /**
     * 将字节数组转换为十六进制字符串
     */
    public static String byteToString(byte[] b, int start, int len) {
        // Appends two uppercase hex digits for each byte from b[start] through b[start+len-1]. For
        // example, {0x0A, 0xFF} with start 0 and len 2 gives "0AFF". Indexes past the array throw.
        StringBuffer sb = new StringBuffer();
        for (int i = start; i < start + len; i++) {
            //将字节转换成2位数的十六进制，不足两位补零
            String hexString = Integer.toHexString(0xFF & b[i]);
            if (hexString.length() == 1) {
                hexString = '0' + hexString;
            }
            sb.append(hexString.toUpperCase());  //16进制字符串
        }

        return sb.toString();
    }


    public static String byteToMac(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            //将字节转换成2位数的十六进制，不足两位补零
            String hexString = Integer.toHexString(0xFF & b[i]);
            if (hexString.length() == 1) {
                hexString = '0' + hexString;
            }

            sb.append(hexString.toUpperCase());  //16进制字符串
        }

        return sb.toString();
    }

}
