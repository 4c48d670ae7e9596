package com.calsalio.udp.core.Utils;

/**
 * The addresses and ports of the SDK's local network work (binding, LAN UDP), as settings whose
 * defaults are the values the code has always used. Runs and tests point them at this machine.
 */
public final class NetSettings {

    /** Where smart-link and native-coded frames are broadcast. */
    public static volatile String broadcastAddress = "255.255.255.255";
    /** The device on its own hotspot; null means "&lt;router&gt;.1" of the phone's address, as the code computes it. */
    public static volatile String deviceIp = null;
    /** The UDP port devices listen on for LAN frames. */
    public static volatile int lanPort = 49999;
    /** The UDP port the app listens on (0: any free port). */
    public static volatile int localPort = 49999;
    /** The port of the smart-link length-coded broadcast. */
    public static volatile int smartLinkPort = 50000;
    /** The port of the native-coded broadcast. */
    public static volatile int nativeLinkPort = 6445;
    /** The port of the local gateway's HTTP server. */
    public static volatile int gatewayPort = 8888;
    /** The device's own HTTP server on its hotspot. */
    public static volatile String deviceHttpUrl = "http://10.10.1.1/";
    /** The page fetched to tell that the phone is back on the internet. */
    public static volatile String internetCheckUrl = "https://www.baidu.com";

    private NetSettings() {
    }
}
