/*
 * Holds integer codes used when binding devices: major device types, default subtypes, protocol
 * markers and a LAN search value. All of them are public static final ints initialised with
 * literals, so they are compile-time constants that callers inline, and changing one means
 * recompiling every class that uses it.
 */
package com.calsalio.bind.logic.api.bind.modules;

public class BindConstants {

    //一体化设备的参数
    public static final int LAN_DEVICE_SEARCH = 0x40;//默认向后查找局域网内的设备

    //新协议
    public static final int NEW_PROTOCOL_COMMAND = 0x03;//新协议的命令
    public static final int WIFI_SENSOR_TYPE = 0x19;//可以配Wifi的传感器大类
    public static final int SPEAKER_SUBTYPE = 0x0B;//音箱默认小类
    public static final int HEALTH_DEVICE_TYPE = 0x18;// 保健仪 大类
    public static final int PASSWORDLESS_OLD_PROTOCOL = 0x1D;// 支持免密的老协议
    //新协议 传感器
    public static final int SENSOR_NEW_PROTOCOL = 0x0A;

    public static final int DMAC_DEVICE_TYPE = 0x46;//支持返回dmac动作的设备类型
    public static final int CAMERA_SUBTYPE = 0x09;//摄像机默认小类
    //手环等绑定通道的设备大类（IOT平台新增的）
    public static final int BIND_CHANNEL_DEVICE_TYPE = 0x50;
    public static final int BRACELET_DEVICE = 0x05;// 手环设备


}
