package com.calsalio.udp.core.Utils;

import com.calsalio.udp.wifi.model.UdpDeviceDataBean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The LAN devices heard from: by MAC (primary) and by IP address (secondary). Both are emptied when
 * the phone leaves the network.
 */
public final class DeviceCaches {
    public static final Map<String, UdpDeviceDataBean> primaryCache = new ConcurrentHashMap<>();
    public static final Map<String, UdpDeviceDataBean> secondaryCache = new ConcurrentHashMap<>();

    private DeviceCaches() {
    }
}
